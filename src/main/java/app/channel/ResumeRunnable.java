/*
 * Runnable that resumes a PendingResult with Boolean.TRUE when run, so a waiting caller is
 * completed on whichever thread executes it. The kind 0 branch and the default branch do exactly
 * the same thing, so every kind value gives the same result.
 */
package app.channel;

import async.PendingResult;
import util.Objects;

public final class ResumeRunnable implements Runnable {
    public final int kind;
    public final PendingResult completion;

    public ResumeRunnable(int kind, PendingResult completion) {
        this.kind = kind;
        this.completion = completion;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Objects.checkParameter(completion, "$completion");
                completion.resume(Boolean.TRUE);
                return;
            default:
                Objects.checkParameter(completion, "$completion");
                completion.resume(Boolean.TRUE);
                return;
        }
    }
}
