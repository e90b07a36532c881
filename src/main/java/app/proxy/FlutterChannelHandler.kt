/*
 * Acts as a single callback object for several channel roles. It answers method calls that start,
 * stop, reconfigure and query the VPN proxy service, matches views against a list of classes,
 * passes a key-event reply's handled flag on, and dispatches numbered messages to WebView-related
 * operations. The constructor's kind picks the branch in onMessage. Each callback casts target to
 * a different type, so an instance only works for the role its target was built for. Proxy
 * commands reach the service as Intents with action strings and extras, and status is read back
 * from the service's static fields.
 */
package app.proxy

import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import calls.ChannelCall
import channel.MethodCallHandler
import channel.ReplyHandler
import channel.ViewMatcher
import com.ralledex.proxy.MainActivity
import com.ralledex.proxy.RalleDexVpnService
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import keyevents.KeyEventReceiver
import messaging.PigeonHandler
import org.json.JSONException
import org.json.JSONObject
import pigeonutil.resolveString
import pigeonutil.wrapError
import results.ChannelResult
import webviewapi.ApiDelegate
import webviewapi.CallbackWrapper
import webviewapi.ChannelApi
import webviewapi.ChannelRegistrar
import webviewapi.PigeonApi
import webviewapi.RegistrarApi
import webviewapi.StringWrapper

/**
 * Shared handler: [target] is the object each callback works on, [kind] selects
 * which message is handled in [onMessage].
 */
class FlutterChannelHandler(
    val kind: Int,
    val target: Any?
) : MethodCallHandler, ReplyHandler, ViewMatcher, PigeonHandler {

    /**
     * The target must be another FlutterChannelHandler whose own target is the KeyEventReceiver,
     * so two levels of casting happen here. A null message counts as not handled. For example,
     * {"handled": true} yields true, while {} throws JSONException, is logged, and yields false.
     */
    override fun reply(message: Any?) {
        val handler = target as FlutterChannelHandler
        val handled = if (message != null) {
            try {
                (message as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                false
            }
        } else {
            false
        }
        (handler.target as KeyEventReceiver).onHandled(handled)
    }

    @Suppress("UNCHECKED_CAST")
    override fun matches(view: View): Boolean {
        // The target must be an array of classes. The view matches when it is an instance of any
        // of them, subclasses included, and an empty array never matches.
        val types = target as Array<Class<*>>
        var found = false
        for (type in types) {
            if (type.isInstance(view)) {
                found = true
                break
            }
        }
        return found
    }

    override fun onMethodCall(call: ChannelCall, result: ChannelResult) {
        // The target must be the MainActivity. Each method name replies once through result, and
        // unknown names get notImplemented.
        val activity = target as MainActivity
        when (call.method) {
            "getConnectionStatus" -> result.success(RalleDexVpnService.proxyRunning || RalleDexVpnService.paused)
            "disconnectProxy" -> {
                // Disconnect is requested with an Intent carrying the service's disconnect action.
                // The success(true) reply only means the request was sent.
                val stopIntent = Intent(activity, RalleDexVpnService::class.java).apply {
                    action = "com.ralledex.app.DISCONNECT"
                }
                activity.startService(stopIntent)
                result.success(true)
            }
            "connectProxy" -> {
                // Arguments arrive as a map, and any key of the wrong type becomes null. The two
                // flags default to false, excludedPackages defaults to an empty list, and
                // non-string entries in that list are dropped.
                val args = call.arguments as? Map<*, *>
                val host = args?.get("host") as? String
                val port = (args?.get("port") as? Number)?.toInt()
                val protocol = args?.get("protocol") as? String
                val username = args?.get("username") as? String
                val password = args?.get("password") as? String
                val country = args?.get("country") as? String
                val state = args?.get("state") as? String
                val city = args?.get("city") as? String
                val splitTunneling = args?.get("splitTunneling") as? Boolean ?: false
                val killSwitch = args?.get("killSwitch") as? Boolean ?: false
                val excludedPackages = (args?.get("excludedPackages") as? List<*>)
                    ?.filterIsInstance<String>()
                    ?.toCollection(ArrayList()) ?: ArrayList()

                // Only socks5 is accepted, and host, port, username and password must all be
                // present and not blank. For example, protocol "http" or a missing port fails
                // here, before any permission prompt.
                if (host.isNullOrBlank() || port == null || protocol != "socks5" || username.isNullOrBlank() || password.isNullOrBlank()) {
                    result.error("VPN_START_FAILED", "Invalid secure proxy configuration.", null)
                    return
                }

                // VpnService.prepare returns an Intent while VPN consent is still needed. In that
                // case the consent screen is launched with the activity's request code, and the
                // reply is false because nothing was started.
                val prepareIntent = VpnService.prepare(activity)
                if (prepareIntent != null) {
                    activity.startActivityForResult(prepareIntent, activity.proxyRequestCode)
                    result.success(false)
                    return
                }

                // Every setting travels as an extra on the connect Intent, including country,
                // state and city, which may be null.
                val startIntent = Intent(activity, RalleDexVpnService::class.java).apply {
                    action = "com.ralledex.app.CONNECT"
                    putExtra("host", host)
                    putExtra("port", port)
                    putExtra("protocol", protocol)
                    putExtra("username", username)
                    putExtra("password", password)
                    putExtra("country", country)
                    putExtra("state", state)
                    putExtra("city", city)
                    putExtra("splitTunneling", splitTunneling)
                    putExtra("killSwitch", killSwitch)
                    putStringArrayListExtra("excludedPackages", excludedPackages)
                }

                // On API level 26 and above, the start goes through a different call than
                // startService.
                if (Build.VERSION.SDK_INT >= 26) {
                    io.flutter.view.j_2.m(activity, startIntent)
                } else {
                    activity.startService(startIntent)
                }

                // The success reply is deferred on the main looper by the activity's delayMs. The
                // caller hears true only after that wait, and it is sent without checking whether
                // the service connected.
                Handler(Looper.getMainLooper()).postDelayed({
                    result.success(true)
                }, activity.delayMs)
            }
            "getProxyPort" -> result.success(RalleDexVpnService.proxyPort)
            "checkVpnPermission" -> result.success(VpnService.prepare(activity) != null)
            "openVpnSettings" -> {
                // Try multiple settings intents as fallback
                val intents = listOf(
                    Intent(Settings.ACTION_VPN_SETTINGS),
                    Intent(Settings.ACTION_WIRELESS_SETTINGS),
                    Intent(Settings.ACTION_SETTINGS)
                )
                // The intents are tried from most to least specific. The first one that starts
                // without throwing ends the loop, and false is returned only if all three throw.
                var success = false
                for (intent in intents) {
                    try {
                        activity.startActivity(intent)
                        success = true
                        break
                    } catch (_: Exception) {
                        continue
                    }
                }
                result.success(success)
            }
            "updateVpnSettings" -> {
                // When the service is neither running nor paused, there is no session to update,
                // so the call succeeds without sending anything.
                if (!RalleDexVpnService.proxyRunning && !RalleDexVpnService.paused) {
                    result.success(true)
                    return
                }

                // These use the same defaults as connectProxy, so a missing or mistyped key is
                // sent as false or an empty list rather than being left out.
                val args = call.arguments as? Map<*, *>
                val splitTunneling = args?.get("splitTunneling") as? Boolean ?: false
                val killSwitch = args?.get("killSwitch") as? Boolean ?: false
                val excludedPackages = (args?.get("excludedPackages") as? List<*>)
                    ?.filterIsInstance<String>()
                    ?.toCollection(ArrayList()) ?: ArrayList()

                val updateIntent = Intent(activity, RalleDexVpnService::class.java).apply {
                    action = "com.ralledex.app.UPDATE_SETTINGS"
                    putExtra("splitTunneling", splitTunneling)
                    putExtra("killSwitch", killSwitch)
                    putStringArrayListExtra("excludedPackages", excludedPackages)
                }
                // Unlike the connect path, this uses startService on every API level.
                activity.startService(updateIntent)
                result.success(true)
            }
            "getInstalledApps" -> {
                // Queries launcher activities and drops this app's own package. The seen set keeps
                // only the first entry per package, because one package can expose several
                // launcher activities.
                val pm = activity.packageManager
                val mainIntent = Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_LAUNCHER)
                }
                val seen = HashSet<String>()
                val apps = pm.queryIntentActivities(mainIntent, 0)
                    .filter { it.activityInfo.packageName != activity.packageName }
                    .filter { seen.add(it.activityInfo.packageName) }
                    .map { mapOf("package" to it.activityInfo.packageName, "label" to it.loadLabel(pm).toString()) }
                    .sortedBy { it["label"] }
                // Replies with a list of maps holding package and label, sorted by label. For
                // example, labels "Maps" and "Camera" come back as Camera, then Maps.
                result.success(apps)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Every branch reads positional arguments from a list and runs its work inside try, so any
     * Throwable becomes a wrapError reply instead of escaping. The argument casts run before the
     * try, so they are not wrapped.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onMessage(message: Any?, reply: ChannelCall) {
        when (kind) {
            5 -> {
                val args = message as List<Any?>
                // Delivers the Message to its own target Handler. On success the reply is a single
                // null.
                val androidMessage = args[0] as Message
                val wrapped: List<Any?> = try {
                    androidMessage.sendToTarget()
                    listOf(null)
                } catch (e: Throwable) {
                    wrapError(e)
                }
                reply.reply(wrapped)
            }
            6 -> {
                val args = message as List<Any?>
                val certificate = args[0] as Certificate
                val wrapped: List<Any?> = try {
                    // A CertificateEncodingException is rethrown as RuntimeException, which the
                    // outer catch turns into a wrapError reply. On success the reply holds the
                    // encoded bytes.
                    val encoded = try {
                        certificate.encoded
                    } catch (e: CertificateEncodingException) {
                        throw RuntimeException(e)
                    }
                    listOf(encoded)
                } catch (e: Throwable) {
                    wrapError(e)
                }
                reply.reply(wrapped)
            }
            7 -> {
                val args = message as List<Any?>
                val callback = args[0] as WebChromeClient.CustomViewCallback
                val wrapped: List<Any?> = try {
                    // Calls onCustomViewHidden on the WebChromeClient callback, then replies with
                    // a single null.
                    callback.onCustomViewHidden()
                    listOf(null)
                } catch (e: Throwable) {
                    wrapError(e)
                }
                reply.reply(wrapped)
            }
            8 -> {
                val api = target as ChannelApi
                val args = message as List<Any?>
                val id = args[0] as Long
                val wrapped: List<Any?> = try {
                    // The api must also be an ApiDelegate whose registrar is a ChannelRegistrar.
                    // The id and a CallbackWrapper around the delegate are sent over that
                    // registrar's channel.
                    val delegate = api as ApiDelegate
                    (delegate.registrar as ChannelRegistrar).channel.send(id, CallbackWrapper(delegate))
                    listOf(null)
                } catch (e: Throwable) {
                    wrapError(e)
                }
                reply.reply(wrapped)
            }
            9 -> {
                val args = message as List<Any?>
                val callback = args[0] as GeolocationPermissions.Callback
                val origin = args[1] as String
                // The arguments are origin, allow and retain in that order, and they are passed
                // unchanged to the geolocation permission callback.
                val allow = args[2] as Boolean
                val retain = args[3] as Boolean
                val wrapped: List<Any?> = try {
                    callback.invoke(origin, allow, retain)
                    listOf(null)
                } catch (e: Throwable) {
                    wrapError(e)
                }
                reply.reply(wrapped)
            }
            10 -> {
                val api = target as RegistrarApi
                val args = message as List<Any?>
                val id = args[0] as Long
                val name = args[1] as String
                // Sends the id over the registrar's channel, along with a StringWrapper pairing
                // the name with the api.
                val wrapped: List<Any?> = try {
                    (api.registrar as ChannelRegistrar).channel.send(id, StringWrapper(name, api))
                    listOf(null)
                } catch (e: Throwable) {
                    wrapError(e)
                }
                reply.reply(wrapped)
            }
            11 -> {
                val args = message as List<Any?>
                val settings = args[0] as WebSettings
                val enabled = args[1] as Boolean
                val wrapped: List<Any?> = try {
                    // Applies the boolean to the given WebSettings through PigeonApi, then replies
                    // with a single null.
                    PigeonApi.setSettingEnabled(settings, enabled)
                    listOf(null)
                } catch (e: Throwable) {
                    wrapError(e)
                }
                reply.reply(wrapped)
            }
            else -> {
                // Any kind not handled above lands here. The first argument is passed to
                // resolveString, and its result becomes the single reply element.
                val args = message as List<Any?>
                val value = args[0] as String
                val wrapped: List<Any?> = try {
                    listOf(resolveString(value))
                } catch (e: Throwable) {
                    wrapError(e)
                }
                reply.reply(wrapped)
            }
        }
    }
}
