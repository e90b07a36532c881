/*
 * Writes the YAML config that the native hev-socks5-tunnel engine reads: the TUN MTU and the
 * SOCKS5 server it sends all traffic to, with credentials only when a username is given.
 */
package config;

public final class HevConfig {
    private HevConfig() {
    }

    public static String build(int port, String host, String username, String password) {
        StringBuilder yaml = new StringBuilder()
                .append("tunnel:\n")
                .append("  mtu: 1500\n")
                .append("socks5:\n")
                .append("  port: ").append(port).append('\n')
                .append("  address: ").append(quote(host)).append('\n');
        if (!username.isEmpty()) {
            yaml.append("  username: ").append(quote(username)).append('\n')
                    .append("  password: ").append(quote(password)).append('\n');
        }
        return yaml.toString();
    }

    // A single-quoted YAML scalar takes any text; a quote inside is written twice.
    private static String quote(String value) {
        return "'" + value.replace("'", "''") + "'";
    }
}
