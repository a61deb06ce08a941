/*
 * Connects Dart calls on a Flutter method channel to the Android VPN service and sends results
 * back. `onMethodCall` routes each method name to a private handler. Most handlers read the shared
 * `PrinorenVpnService.instance` and forward to it; when that instance is null they reply with
 * false, a fallback map, or an error, depending on the handler. The VPN permission request is
 * split in two: `requestVpnPermission` saves the Dart result and starts the system consent
 * activity, and `onActivityResult` later completes that saved result. The companion's static
 * channel is set by `setupMethodChannel`, and native-to-Dart callbacks through `invokeMethod` do
 * nothing until it is set.
 */
package com.prinoren.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.net.Inet4Address

/**
 * VpnMethodChannel handles all method channel communication between Flutter and native Android code.
 * This class centralizes VPN-related method calls and callbacks to Dart.
 */
class VpnMethodChannel(
    private val context: Context,
    private var activity: Activity? = null
) : MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {

    /**
     * Companion members are shared by every instance, so the channel set by the most recent
     * `setupMethodChannel` call is the one all native callbacks use.
     */
    companion object {
        /**
         * Links the `startActivityForResult` call in `requestVpnPermission` to the matching check
         * in `onActivityResult`.
         */
        private const val VPN_REQUEST_CODE = 1000
        var methodChannel: MethodChannel? = null
        
        // Callback methods to notify Dart
        fun invokeMethod(method: String, arguments: Any?) {
            // The safe call makes this a silent no-op while no channel has been registered yet.
            methodChannel?.invokeMethod(method, arguments)
        }

        /**
         * Replies true when the service reports it is no longer running, so a caller asking "has
         * it stopped?" gets a yes or no answer.
         */
        @JvmStatic
        fun replyVpnStopped(service: PrinorenVpnService, result: MethodChannel.Result) {
            result.success(!service.isVpnRunning())
        }

        /**
         * Acknowledges unconditionally with true and does no state check.
         */
        @JvmStatic
        fun replyTrue(result: MethodChannel.Result) {
            result.success(true)
        }
    }

    /**
     * Holds at most one Dart result that is waiting for the user's answer to the VPN consent
     * dialog; it is set in `requestVpnPermission` and cleared in `onActivityResult`.
     */
    private var pendingResult: MethodChannel.Result? = null
    
    /**
     * Set up the method channel with the provided instance.
     */
    fun setupMethodChannel(channel: MethodChannel) {
        // The channel is stored statically before this instance becomes its handler, so
        // `invokeMethod` can reach Dart from code that has no reference to this object.
        methodChannel = channel
        channel.setMethodCallHandler(this)
    }
    
    /**
     * Handle incoming method calls from Dart.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any method name not listed falls through to `notImplemented`, which Flutter reports on
        // the Dart side as a missing plugin implementation.
        when (call.method) {
            "requestVpnPermission" -> requestVpnPermission(result)
            "createVpnInterface" -> createVpnInterface(call, result)
            "destroyVpnInterface" -> destroyVpnInterface(result)
            "startTrafficForwarding" -> startTrafficForwarding(result)
            "stopTrafficForwarding" -> stopTrafficForwarding(result)
            "sendPacketToSystem" -> sendPacketToSystem(call, result)
            "setDnsServers" -> setDnsServers(call, result)
            "setAutoConnectOnBoot" -> setAutoConnectOnBoot(call, result)
            "checkBatteryOptimizationStatus" -> checkBatteryOptimizationStatus(result)
            "handleBatteryOptimizationAction" -> handleBatteryOptimizationAction(call, result)
            "manualReconnectAttempt" -> manualReconnectAttempt(result)
            "getAdaptiveKeepaliveInfo" -> getAdaptiveKeepaliveInfo(result)
            "getVpnHealthStatus" -> getVpnHealthStatus(result)
            "sendPacketBatchToSystem" -> sendPacketBatchToSystem(call, result)
            "getActiveNetworkInfo" -> getActiveNetworkInfo(result)
            "requestBatteryOptimizationExemption" -> requestBatteryOptimizationExemption(result)
            else -> result.notImplemented()
        }
    }
    
    /**
     * Handle activity result for VPN permission request.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Other request codes return false so that other activity-result listeners registered with
        // the plugin can handle them.
        if (requestCode == VPN_REQUEST_CODE) {
            // Any result code other than `RESULT_OK`, including the user cancelling the dialog, is
            // reported to Dart as false.
            val granted = resultCode == Activity.RESULT_OK
            pendingResult?.success(granted)
            // Cleared after replying because a Flutter `Result` must be answered only once; a
            // later callback with the same code then finds nothing to complete.
            pendingResult = null
            return true
        }
        return false
    }
    
    /**
     * Request VPN permission from the user.
     */
    private fun requestVpnPermission(result: MethodChannel.Result) {
        // This local shadows the constructor field and prefers the current activity over the
        // stored context.
        val context = this.activity ?: context
        // `VpnService.prepare` returns null when the app already holds VPN consent, and otherwise
        // returns the intent for the system consent dialog.
        val intent = VpnService.prepare(context)
        
        if (intent != null) {
            // Permission not granted, need to request it
            val currentActivity = activity
            if (currentActivity != null) {
                pendingResult = result
                // The reply to Dart is deferred here; it is sent only when `onActivityResult`
                // receives `VPN_REQUEST_CODE`.
                currentActivity.startActivityForResult(intent, VPN_REQUEST_CODE)
            } else {
                // Consent cannot be asked for without an activity, so the request is reported as
                // not granted.
                result.success(false) // No activity to request permission
            }
        } else {
            // Permission already granted
            result.success(true)
        }
    }
    
    /**
     * Create a VPN interface with the provided configuration parameters.
     */
    private fun createVpnInterface(call: MethodCall, result: MethodChannel.Result) {
        try {
            // A missing key or a value of the wrong type makes one of these casts throw, and the
            // catch block reports that to Dart as `CREATE_VPN_FAILED`.
            val arguments = call.arguments as Map<*, *>
            val bundle = Bundle()
            bundle.putString("adapterName", arguments["adapterName"] as String)
            bundle.putString("ipAddress", arguments["ipAddress"] as String)
            bundle.putString("subnetMask", arguments["subnetMask"] as String)
            bundle.putString("gateway", arguments["gateway"] as String)
            bundle.putString("dnsServer", arguments["dnsServer"] as String)
            
            // Handle secure DNS configuration
            val secureDns = arguments["secureDns"] as? Boolean
            // A missing or non-Boolean `secureDns` value falls back to true.
            bundle.putBoolean("secureDns", secureDns ?: true) // Default to secure DNS
            
            // Handle multiple DNS servers
            @Suppress("UNCHECKED_CAST")
            val dnsServersList = arguments["dnsServers"] as? List<String>
            // A null or empty list leaves the `dnsServers` key out of the bundle entirely, instead
            // of passing an empty array.
            if (dnsServersList != null && dnsServersList.isNotEmpty()) {
                val dnsServersArray = dnsServersList.toTypedArray()
                bundle.putStringArray("dnsServers", dnsServersArray)
            }
            
            // Start the VPN service with the configuration
            val intent = Intent(context, PrinorenVpnService::class.java)
            // The `START_VPN` action together with the bundle extras are what the service receives
            // to build the interface.
            intent.action = "START_VPN"
            intent.putExtras(bundle)
            
            // Use ContextCompat to start the service in a foreground-compatible way
            ContextCompat.startForegroundService(context, intent)
            // True means only that the service start was requested; the interface may not be up
            // yet when Dart receives this reply.
            result.success(true)
        } catch (e: Exception) {
            result.error("CREATE_VPN_FAILED", e.message, null)
        }
    }
    
    /**
     * Destroy the VPN interface and clean up resources.
     */
    private fun destroyVpnInterface(result: MethodChannel.Result) {
        try {
            val vpnService = PrinorenVpnService.instance
            if (vpnService != null) {
                // The stop is requested directly on the running instance, and the reply to Dart is
                // posted 500 ms later through `DispatchRunnable`.
                vpnService.stopVpn()
                
                // Wait a short time for the VPN to stop properly
                Handler().postDelayed(DispatchRunnable(vpnService, 2, result), 500)
            } else {
                // If service isn't available, just try to stop it anyway
                val intent = Intent(context, PrinorenVpnService::class.java).apply {
                    action = "STOP_VPN"
                }
                // When no instance is registered, a `STOP_VPN` intent is sent instead, and the
                // reply is still delayed by 500 ms.
                context.startService(intent)
                Handler().postDelayed(ResultRunnable(result, 0), 500)
            }
        } catch (e: Exception) {
            // Exceptions from stopping or scheduling are reported as `VPN_ERROR`, with the
            // exception message included.
            result.error("VPN_ERROR", "Failed to destroy VPN interface: ${e.message}", null)
        }
    }
    
    /**
     * Start traffic forwarding.
     */
    private fun startTrafficForwarding(result: MethodChannel.Result) {
        val vpnService = PrinorenVpnService.instance
        // Nothing is started here; the reply only reports whether a service instance exists and
        // says it is running.
        result.success(vpnService != null && vpnService.isVpnRunning())
    }
    
    /**
     * Stop traffic forwarding.
     */
    private fun stopTrafficForwarding(result: MethodChannel.Result) {
        // Traffic forwarding is controlled by the VPN service itself,
        // so we just need to ensure the VPN is stopped
        destroyVpnInterface(result)
    }
    
    /**
     * Send a packet to the system.
     */
    private fun sendPacketToSystem(call: MethodCall, result: MethodChannel.Result) {
        try {
            val arguments = call.arguments as Map<*, *>
            // Flutter's standard codec delivers a Dart `Uint8List` as a `ByteArray`; any other
            // type makes this cast throw, which is reported as `VPN_ERROR`.
            val packetData = arguments["packetData"] as ByteArray
            
            val vpnService = PrinorenVpnService.instance
            if (vpnService != null) {
                val success = vpnService.sendPacketToSystem(packetData)
                result.success(success)
            } else {
                // With no service, the packet is not sent and Dart receives false instead of an
                // error.
                result.success(false)
            }
        } catch (e: Exception) {
            result.error("VPN_ERROR", "Failed to send packet: ${e.message}", null)
        }
    }
    
    /**
     * Send a batch of packets to the system in a single call.
     */
    private fun sendPacketBatchToSystem(call: MethodCall, result: MethodChannel.Result) {
        try {
            val arguments = call.arguments as Map<*, *>
            @Suppress("UNCHECKED_CAST")
            val packets = arguments["packets"] as List<ByteArray>
            
            val vpnService = PrinorenVpnService.instance
            if (vpnService != null) {
                val batchResult = vpnService.sendPacketBatchToSystem(packets)
                result.success(batchResult)
            } else {
                // Without a service, every packet counts as dropped; for example, 5 packets give
                // `totalPackets` 5, `queuedPackets` 0 and `droppedPackets` 5.
                result.success(mapOf(
                    "totalPackets" to packets.size,
                    "queuedPackets" to 0,
                    "droppedPackets" to packets.size
                ))
            }
        } catch (e: Exception) {
            result.error("VPN_ERROR", "Failed to send packet batch: ${e.message}", null)
        }
    }
    
    /**
     * Set DNS servers.
     */
    private fun setDnsServers(call: MethodCall, result: MethodChannel.Result) {
        // DNS server settings are applied when the VPN interface is created,
        // so we just need to acknowledge the request
        result.success(true)
    }
    
    /**
     * Set auto-connect on boot setting.
     */
    private fun setAutoConnectOnBoot(call: MethodCall, result: MethodChannel.Result) {
        try {
            // The arguments here are a bare Boolean, not a map as in the other handlers.
            val enabled = call.arguments as Boolean
            val vpnService = PrinorenVpnService.instance
            
            if (vpnService != null) {
                vpnService.setAutoConnectOnBoot(enabled)
                result.success(true)
            } else {
                // Unlike the packet handlers, a missing service here is reported as an error
                // rather than as false.
                result.error("VPN_ERROR", "VPN service instance not available", null)
            }
        } catch (e: Exception) {
            result.error("VPN_ERROR", "Failed to set auto-connect: ${e.message}", null)
        }
    }
    
    /**
     * Check battery optimization status.
     */
    private fun checkBatteryOptimizationStatus(result: MethodChannel.Result) {
        try {
            // Get the VPN service instance which manages battery optimization
            val vpnService = PrinorenVpnService.instance
            // The activity is preferred as the context for the helper fallback; otherwise the
            // constructor's context is used.
            val context = this.activity ?: context
            
            // The running service answers when it exists; otherwise `BatteryOptimizationHelper` is
            // asked directly.
            val isExempted = if (vpnService != null) {
                vpnService.isBatteryOptimizationExempted()
            } else {
                BatteryOptimizationHelper.isBatteryOptimizationIgnored(context)
            }
            
            result.success(isExempted)
        } catch (e: Exception) {
            result.error("VPN_ERROR", "Failed to check battery optimization status: ${e.message}", null)
        }
    }
    
    /**
     * Handle battery optimization actions (request/remove exemption, open settings)
     */
    private fun handleBatteryOptimizationAction(call: MethodCall, result: MethodChannel.Result) {
        try {
            // The arguments are a single action string; any value other than the three handled
            // below produces `INVALID_ACTION`.
            val action = call.arguments as String
            val vpnService = PrinorenVpnService.instance
            val context = this.activity ?: context
            
            when (action) {
                "requestExemption" -> {
                    val success = if (vpnService != null) {
                        vpnService.requestBatteryOptimizationExemption()
                    } else {
                        BatteryOptimizationHelper.requestBatteryOptimizationExemption(context)
                    }
                    result.success(success)
                }
                "removeExemption" -> {
                    // This evaluates to null when no service exists, so that case also falls
                    // through to opening the settings screen.
                    val success = vpnService?.removeBatteryOptimizationExemption()
                    // Comparing with true treats both null and false as failure.
                    if (success == true) {
                        result.success(true)
                    } else {
                        // If we couldn't automatically remove it, open settings
                        val openedSettings = BatteryOptimizationHelper.openBatteryOptimizationSettings(context)
                        // The reply reports whether the settings screen opened, not whether the
                        // exemption was actually removed.
                        result.success(openedSettings)
                    }
                }
                "openSettings" -> {
                    val opened = BatteryOptimizationHelper.openBatteryOptimizationSettings(context)
                    result.success(opened)
                }
                else -> {
                    result.error("INVALID_ACTION", "Unknown action: $action", null)
                }
            }
        } catch (e: Exception) {
            result.error("VPN_ERROR", "Failed to handle battery optimization action: ${e.message}", null)
        }
    }
    
    /**
     * Manually trigger a reconnect attempt
     */
    private fun manualReconnectAttempt(result: MethodChannel.Result) {
        try {
            val vpnService = PrinorenVpnService.instance
            // Both a service instance and a running VPN are required; otherwise Dart receives an
            // error instead of false.
            if (vpnService != null && vpnService.isVpnRunning()) {
                // Trigger a keepalive check
                vpnService.performKeepaliveCheck()
                result.success(true)
            } else {
                result.error("VPN_ERROR", "VPN not running or service not available", null)
            }
        } catch (e: Exception) {
            result.error("VPN_ERROR", "Failed to trigger reconnect: ${e.message}", null)
        }
    }
    
    /**
     * Get adaptive keepalive information
     */
    private fun getAdaptiveKeepaliveInfo(result: MethodChannel.Result) {
        try {
            val vpnService = PrinorenVpnService.instance
            if (vpnService != null) {
                val currentInterval = vpnService.getAdaptiveKeepaliveInterval()
                val keepaliveInfo = mapOf(
                    "currentInterval" to currentInterval,
                    "intervalMinutes" to (currentInterval.toDouble() / (60 * 1000)),
                    "usingJobScheduler" to true,
                    "isRunning" to vpnService.isVpnRunning()
                )
                result.success(keepaliveInfo)
            } else {
                val defaultInfo = mapOf(
                    "currentInterval" to 240000L, // 4 minutes default
                    "intervalMinutes" to 4.0,
                    "usingJobScheduler" to false,
                    "isRunning" to false,
                    "error" to "VPN service not available"
                )
                // The fallback is returned as a success carrying an `error` key, so Dart must
                // inspect the map rather than rely on an error callback.
                result.success(defaultInfo)
            }
        } catch (e: Exception) {
            result.error("VPN_ERROR", "Failed to get keepalive info: ${e.message}", null)
        }
    }
    
    /**
     * Get VPN health status
     */
    private fun getVpnHealthStatus(result: MethodChannel.Result) {
        try {
            val vpnService = PrinorenVpnService.instance
            if (vpnService != null) {
                val healthStatus = vpnService.getVpnHealthStatus()
                result.success(healthStatus)
            } else {
                // The same keys a caller would check are all reported as false, and an `error`
                // entry explains why.
                val defaultStatus = mapOf(
                    "isRunning" to false,
                    "isForwardingActive" to false,
                    "vpnServiceInstance" to false,
                    "error" to "VPN service instance not available"
                )
                result.success(defaultStatus)
            }
        } catch (e: Exception) {
            result.error("VPN_ERROR", "Failed to get health status: ${e.message}", null)
        }
    }
    
    /**
     * Get active network information
     */
    private fun getActiveNetworkInfo(result: MethodChannel.Result) {
        try {
            // Unlike the battery handlers, this always uses the constructor's context and never
            // the activity.
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork
            
            if (activeNetwork == null) {
                // No active network yields an empty map, not an error.
                result.success(emptyMap<String, Any>())
                return
            }
            
            val networkInfo = mutableMapOf<String, Any>()
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
            
            // The first matching transport wins, with WiFi checked before cellular and ethernet;
            // null capabilities or any other transport give "Other".
            networkInfo["networkType"] = when {
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "WiFi"
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "Cellular"
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "Ethernet"
                else -> "Other"
            }
            
            // Extract local IPv4 if available
            val localIpv4 = linkProperties?.linkAddresses
                ?.firstOrNull { it.address is Inet4Address }
                ?.address
                ?.hostAddress
            
            // The `localIpv4` key is added only when an IPv4 link address exists, so it is absent
            // on networks that have only IPv6 addresses.
            if (!localIpv4.isNullOrEmpty()) {
                networkInfo["localIpv4"] = localIpv4
            }
            
            result.success(networkInfo)
        } catch (e: Exception) {
            // Any exception while reading connectivity data is reported under its own
            // `NETWORK_INFO_ERROR` code.
            result.error("NETWORK_INFO_ERROR", "Failed to obtain active network info: ${e.message}", null)
        }
    }
    
    /**
     * Request battery optimization exemption, falling back to the helper when the service is unavailable
     */
    private fun requestBatteryOptimizationExemption(result: MethodChannel.Result) {
        try {
            val vpnService = PrinorenVpnService.instance
            val context = this.activity ?: context
            
            // This follows the same service-first, helper-fallback order as the `requestExemption`
            // branch of `handleBatteryOptimizationAction`.
            val success = if (vpnService != null) {
                vpnService.requestBatteryOptimizationExemption()
            } else {
                BatteryOptimizationHelper.requestBatteryOptimizationExemption(context)
            }
            
            result.success(success)
        } catch (e: Exception) {
            result.error("VPN_ERROR", "Failed to request battery optimization exemption: ${e.message}", null)
        }
    }
    
    /**
     * Update the activity reference when the activity changes.
     */
    fun updateActivity(activity: Activity?) {
        // A null activity is accepted; while it is null, permission requests reply false, and
        // context-using handlers fall back to the constructor's context.
        this.activity = activity
    }
}
