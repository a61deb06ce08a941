package com.prinoren.vpn

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import runtime.TileCallback

/**
 * Tile callbacks, Flutter channel replies and every posted runnable run on the main looper, so
 * these flags are read and written from that one thread.
 */
class VpnQuickTileService : TileService() {
    
    private var engine: FlutterEngine? = null
    private var tileChannel: MethodChannel? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var stateCheckRunnable: Runnable? = null
    private val flutterLoader = FlutterLoader()
    private var loaderInitialized = false
    
    // Track connection state to avoid unnecessary updates
    private var lastStatus: String = "unknown"
    private var hasActiveConnection = false
    /**
     * While true, the periodic check skips syncing, so a toggle in flight is not overwritten by a
     * status poll.
     */
    private var vpnOperationInProgress = false
    /**
     * Set for at most 5 s: every reply path and the timeout clear it.
     */
    private var waitingForStatusResponse = false
    private var lastStatusUpdateTime = 0L
    private var lastTileClickTime = 0L
    
    companion object {
        const val MIN_STATUS_UPDATE_INTERVAL = 100L // 100ms minimum between status updates for immediate response
        const val MIN_STATUS_REQUEST_INTERVAL = 1000L // 1 second minimum between status requests
        
        // Cached engine ID of the main app - reusing it shares the engine
        const val MAIN_ENGINE_ID = "main_engine"
        
        // For tile communication only
        private const val TILE_ENGINE_ID = "vpn_quick_tile_engine"
        private const val TILE_CHANNEL = "vpn_quick_tile"

        @JvmStatic
        fun onStatusTimeout(service: VpnQuickTileService) {
            service.waitingForStatusResponse = false
            // Only set to disconnected if we don't have an active connection
            val currentTile = service.qsTile
            if (currentTile != null && currentTile.state != Tile.STATE_ACTIVE) {
                service.updateTileState("disconnected", "VPN", "Tap to open app")
            }
        }

        @JvmStatic
        fun recheckTileAfterOpenShort(service: VpnQuickTileService) = service.syncTileWithApp()

        @JvmStatic
        fun recheckTileAfterOpen(service: VpnQuickTileService) = service.syncTileWithApp()

        @JvmStatic
        fun recheckTileAfterOpenFinal(service: VpnQuickTileService) = service.syncTileWithApp()

        @JvmStatic
        fun recheckTileAfterOpenLate(service: VpnQuickTileService) = service.syncTileWithApp()

        @JvmStatic
        fun syncTileFromMainHandler(service: VpnQuickTileService) = service.syncTileWithApp()

        @JvmStatic
        fun syncTileAfterNotImplemented(service: VpnQuickTileService) = service.syncTileWithApp()

        @JvmStatic
        fun syncTileAfterError(service: VpnQuickTileService) = service.syncTileWithApp()

        @JvmStatic
        fun openAppIfNoCallback(callback: TileCallback, service: VpnQuickTileService) {
            if (!callback.callbackReceived) {
                service.vpnOperationInProgress = false
                service.openMainApp()
            }
        }

        @JvmStatic
        fun dispatchTileMethodCall(service: VpnQuickTileService, call: MethodCall, result: MethodChannel.Result) =
            service.handleTileMethodCall(call, result)
    }
    
    /**
     * Create an isolated engine: loader first, plugins second, channels and entrypoint last.
     */
    private fun createEngine(): FlutterEngine {
        val appCtx = applicationContext
        // findAppBundlePath needs the loader initialised before the entrypoint is built.
        ensureLoaderInitialized()

        val newEngine = FlutterEngine(appCtx)

        // Register plugins once, then install VPN channels for this isolate
        GeneratedPluginRegistrant.registerWith(newEngine)
        val homeChannel = MethodChannel(
            newEngine.dartExecutor.binaryMessenger,
            "android_vpn_service"
        )
        // Handlers are installed before the entrypoint runs, so calls made early by quickTileMain
        // already have a receiver.
        VpnMethodChannel(appCtx).setupMethodChannel(homeChannel)

        // Start the quick-tile entrypoint last
        newEngine.dartExecutor.executeDartEntrypoint(
            DartExecutor.DartEntrypoint(
                flutterLoader.findAppBundlePath(),
                "quickTileMain"
            )
        )
        return newEngine
    }

    private fun ensureEngineReady() {
        if (engine != null && tileChannel != null) return

        val cache = FlutterEngineCache.getInstance()
        val existing = cache.get(MAIN_ENGINE_ID)

        // Share the main engine when it is already alive
        if (existing?.dartExecutor?.isExecutingDart == true) {
            engine = existing
            if (tileChannel == null) {
                tileChannel = MethodChannel(
                    existing.dartExecutor.binaryMessenger,
                    TILE_CHANNEL
                ).also { it.setMethodCallHandler(VpnChannelHandler(this)) }
            }
            return
        }

        // Reuse a cached tile engine or create a new one that runs Dart
        val engineInstance = cache.get(TILE_ENGINE_ID)
            ?: createEngine().also { cache.put(TILE_ENGINE_ID, it) }

        ensureLoaderInitialized()
        // createEngine already started Dart. This only restarts a cached engine whose Dart is not
        // running, so an entrypoint is never issued twice on one executor.
        if (!engineInstance.dartExecutor.isExecutingDart) {
            engineInstance.dartExecutor.executeDartEntrypoint(
                DartExecutor.DartEntrypoint(
                    flutterLoader.findAppBundlePath(),
                    "quickTileMain"
                )
            )
        }

        engine = engineInstance
        if (tileChannel == null) {
            tileChannel = MethodChannel(
                engineInstance.dartExecutor.binaryMessenger,
                TILE_CHANNEL
            ).also { it.setMethodCallHandler(VpnChannelHandler(this)) }
        }
    }

    /** Initialize FlutterLoader once prior to executing Dart. */
    private fun ensureLoaderInitialized() {
        if (!loaderInitialized) {
            val appCtx = applicationContext
            // ensureInitializationComplete blocks the calling thread until the loader is ready. It
            // runs again after onStopListening resets the flag.
            flutterLoader.startInitialization(appCtx)
            flutterLoader.ensureInitializationComplete(appCtx, null)
            loaderInitialized = true
        }
    }
    
    /**
     * Check if the Flutter engine is ready and responsive.
     */
    private fun isFlutterEngineResponsive(): Boolean {
        // The `!!` holds because the null check is in the same expression and nothing else mutates
        // engine off the main thread.
        return engine != null && tileChannel != null && engine!!.dartExecutor.isExecutingDart
    }
    

    
    /**
     * Check if the main app process is running.
     */
    private fun isMainAppRunning(): Boolean {
        return try {
            // Find this app's process and check its importance
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val appProcesses = activityManager.runningAppProcesses
            // Returns false when the list is null, no process has this package name, or the lookup
            // throws.
            appProcesses?.firstOrNull { process ->
                process.processName == applicationContext.packageName
            }?.let { process ->
                process.importance < ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE &&
                process.importance < ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY
            } ?: false
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Open the main app using proper Android APIs.
     */
    private fun openMainApp() {
        try {
            val intent = Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or 
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or 
                        Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
                // its extras on every launch.
                putExtra("from_tile", true)
            }
            
            val pendingIntent = PendingIntent.getActivity(
                this, 
                0, 
                intent, 
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // The PendingIntent overload exists from API 34; older releases take the Intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(pendingIntent)
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(intent)
            }

            // Optimistic UI while launching
            updateTileState("opening", "Opening App", "Starting VPN app...")

            // Re-check state after a sequence of small delays
            mainHandler.postDelayed(QuickTileRunnable(this, 1), 500)
            mainHandler.postDelayed(QuickTileRunnable(this, 2), 1000)
            mainHandler.postDelayed(QuickTileRunnable(this, 3), 2000)
            mainHandler.postDelayed(QuickTileRunnable(this, 4), 3000)
        } catch (e: Exception) {
            updateTileState("error", "Error", "Failed to open app")
        }
    }

    /**
     * Start periodic state monitoring for reliability.
     */
    private fun startPeriodicStateCheck() {
        // Cancels any earlier chain so repeated onStartListening calls never leave two loops
        // running.
        stopPeriodicStateCheck()
        val runnable = object : Runnable {
            override fun run() {
                // Enforce: main app -> engine -> synced state
                if (vpnOperationInProgress) {
                    mainHandler.postDelayed(this, 1000)
                    return
                }
                updateTileBasedOnAppState()
                if (isMainAppRunning() && !isFlutterEngineResponsive()) {
                    mainHandler.postDelayed(this, 1000)
                } else if (hasActiveConnection) {
                    mainHandler.postDelayed(this, 5000)
                } else {
                    mainHandler.postDelayed(this, 3000)
                }
            }
        }
        stateCheckRunnable = runnable
        mainHandler.postDelayed(runnable, 1000)
    }

    /**
     * Stop periodic state monitoring.
     */
    private fun stopPeriodicStateCheck() {
        stateCheckRunnable?.let { mainHandler.removeCallbacks(it) }
        stateCheckRunnable = null
    }

    /**
     * Keep the tile in sync with the app - state only (no operational checks).
     */
    private fun syncTileWithApp() {
        if (isMainAppRunning()) {
            ensureEngineReady()
            if (isFlutterEngineResponsive()) {
                // Engine is ready - just update tile state, don't start operations
                if (!waitingForStatusResponse) {
                    requestStatusUpdate()
                }
            } else {
                // Engine not ready yet - keep the tile in neutral state unless we have an active connection
                val currentTile = qsTile
                // An active tile or a known connection is left untouched, so a slow engine start
                // does not blank a connected state.
                if (currentTile != null && currentTile.state != Tile.STATE_ACTIVE && !hasActiveConnection) {
                    currentTile.state = Tile.STATE_INACTIVE
                    currentTile.label = "VPN"
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        currentTile.subtitle = "" // Clear subtitle
                    }
                    currentTile.updateTile()
                }
            }
        } else {
            // App is not running - clear operation flag and set to disconnected
            vpnOperationInProgress = false
            updateTileState("disconnected", "VPN", "Tap to open app")
        }
    }
    
    private fun requestStatusUpdate() {
        val channel = tileChannel
        if (channel == null) {
            updateTileState("disconnected", "VPN", "Tap to open app")
            return
        }

        // Prevent multiple simultaneous status requests
        if (waitingForStatusResponse) {
            return
        }

        waitingForStatusResponse = true

        // Set up timeout in case the callback doesn't fire
        val timeoutRunnable = QuickTileRunnable(this, 0)
        mainHandler.postDelayed(timeoutRunnable, 5000)

        // Posted so the call leaves the current stack frame; the catch covers an invoke that
        // throws.
        mainHandler.post {
            try {
                channel.invokeMethod("tile.getStatus", null, object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        mainHandler.removeCallbacks(timeoutRunnable)
                        waitingForStatusResponse = false

                        when (result) {
                            is Map<*, *> -> {
                                updateTile(result)
                            }
                            else -> {
                                // If Flutter returns no state and we already show an active
                                // connection, do not override that UI with "disconnected".
                                val currentTile = qsTile
                                if (currentTile == null || currentTile.state != Tile.STATE_ACTIVE) {
                                    updateTileState("disconnected", "VPN", "Tap to open app")
                                }
                            }
                        }
                    }

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        mainHandler.removeCallbacks(timeoutRunnable)
                        waitingForStatusResponse = false

                        // Re-sync after a delay without changing the current state
                        mainHandler.postDelayed(QuickTileRunnable(this@VpnQuickTileService, 7), 500)
                    }
                    
                    override fun notImplemented() {
                        mainHandler.removeCallbacks(timeoutRunnable)
                        waitingForStatusResponse = false

                        // Re-sync after a delay without changing the current state
                        mainHandler.postDelayed(QuickTileRunnable(this@VpnQuickTileService, 6), 500)
                    }
                })
            } catch (e: Exception) {
                mainHandler.removeCallbacks(timeoutRunnable)
                waitingForStatusResponse = false

                // Re-sync after a delay without changing the current state
                mainHandler.postDelayed(QuickTileRunnable(this, 5), 500)
            }
        }
    }
    
    private fun handleTileMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "statusUpdate" -> {
                (call.arguments as? Map<*, *>)?.let { updateTile(it); }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Update the tile based on app/engine state.
     */
    private fun updateTileBasedOnAppState() {
        syncTileWithApp()
    }
    
    private fun updateTile(statusMap: Map<*, *>) {
        val tile = qsTile ?: return
        // Missing or non-string keys fall back to "unknown", the string resource and an empty
        // subtitle.
        val status = statusMap["status"] as? String ?: "unknown"
        val label = statusMap["label"] as? String ?: getString(R.string.quick_tile_label)
        val subtitle = statusMap["subtitle"] as? String ?: ""

        // Recorded before the throttle, so onClick sees an "error" status even when this update is
        // dropped.
        lastStatus = status
        
        // Throttle rapid status updates to prevent StatusBar spam
        val currentTime = System.currentTimeMillis()
        // Updates within 100 ms of the last applied one are dropped, not queued. The next push or
        // poll brings the tile up to date.
        if (currentTime - lastStatusUpdateTime < MIN_STATUS_UPDATE_INTERVAL) {
            return
        }
        lastStatusUpdateTime = currentTime
        
        tile.label = label
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = subtitle
        }

        // Determine if we have an active connection
        val newTileState = when (status) {
            "connected" -> {
                // hasActiveConnection sets the 5 s poll interval and shields the tile from the
                // neutral reset in syncTileWithApp.
                hasActiveConnection = true
                Tile.STATE_ACTIVE
            }
            "disconnected", "error" -> {
                hasActiveConnection = false
                Tile.STATE_INACTIVE
            }
            "connecting", "disconnecting", "reconnecting" -> {
                // Keep current hasActiveConnection state during transitions
                Tile.STATE_ACTIVE
            }
            else -> {
                hasActiveConnection = false
                Tile.STATE_INACTIVE
            }
        }
        
        tile.state = newTileState
        tile.updateTile()
    }
    
    /**
     * Bypasses the throttle and leaves hasActiveConnection unchanged; used for local states such
     * as "opening" and fallbacks.
     */
    private fun updateTileState(state: String, label: String, subtitle: String) {
        val tile = qsTile ?: return
        
        lastStatus = state
        tile.label = label
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = subtitle
        }
        
        tile.state = when (state) {
            "connected" -> Tile.STATE_ACTIVE
            "disconnected", "error" -> Tile.STATE_INACTIVE
            "opening", "connecting", "disconnecting", "reconnecting" -> Tile.STATE_ACTIVE
            else -> Tile.STATE_INACTIVE
        }
        tile.updateTile()
    }

    override fun onClick() {
        super.onClick()
        val tile = qsTile ?: return
        
        // Debounce rapid taps
        val currentTime = System.currentTimeMillis()
        // Taps within 2 s of the last accepted tap are ignored, including taps during a pending
        // toggle.
        if (currentTime - lastTileClickTime < 2000) {
            return
        }
        lastTileClickTime = currentTime

        // If we're in error state, always open the app
        if (lastStatus == "error") {
            openMainApp()
            return
        }

        // If the tile is unavailable and no operation is running, open the app first
        if (tile.state == Tile.STATE_UNAVAILABLE && !vpnOperationInProgress) {
            openMainApp()
            return
        }

        // Check if app is running
        if (!isMainAppRunning()) {
            openMainApp()
            return
        }

        // Set operation flag and mark the tile busy
        vpnOperationInProgress = true
        // The tile is marked busy before any engine work, because ensureEngineReady may block
        // while the loader initialises.
        tile.state = Tile.STATE_UNAVAILABLE
        tile.updateTile()
        
        // Ensure engine is ready
        ensureEngineReady()
        
        if (tileChannel != null) {
            // Ask Flutter to toggle VPN, with a timeout to prevent indefinite waiting
            val callback = TileCallback()
            val timeoutRunnable = DispatchRunnable(callback, 3, this)
            // Without any reply within 1 s, the app is opened so the user can finish the action
            // there.
            mainHandler.postDelayed(timeoutRunnable, 1000) // 1 second max wait
            
            mainHandler.post {
                try {
                    // If onStopListening cleared the channel before this runs, the `!!` throws and
                    // the catch opens the app.
                    val opChannel = tileChannel!!
                    opChannel.invokeMethod("tile.toggle", null, object : MethodChannel.Result {
                        override fun success(obj: Any?) {
                            callback.callbackReceived = true
                            mainHandler.removeCallbacks(timeoutRunnable)
                            vpnOperationInProgress = false
                            
                            when (obj) {
                                is Map<*, *> -> {
                                    // A reply map can ask for the app instead of carrying a
                                    // status; otherwise it is applied as a status map.
                                    if ((obj["openApp"] as? Boolean) == true) {
                                        openMainApp()
                                    } else {
                                        updateTile(obj)
                                    }
                                }
                                else -> requestStatusUpdate()
                            }
                        }

                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                            callback.callbackReceived = true
                            mainHandler.removeCallbacks(timeoutRunnable)
                            vpnOperationInProgress = false
                            
                            // Don't modify the tile state here, just open the app
                            openMainApp()
                        }
                        
                        override fun notImplemented() {
                            callback.callbackReceived = true
                            mainHandler.removeCallbacks(timeoutRunnable)
                            vpnOperationInProgress = false
                            
                            // Don't modify the tile state here, just open the app
                            openMainApp()
                        }
                        
                    })
                } catch (e: Exception) {
                    callback.callbackReceived = true
                    mainHandler.removeCallbacks(timeoutRunnable)
                    vpnOperationInProgress = false
                    
                    // Don't modify the tile state here, just open the app
                    openMainApp()
                }
            }
        } else {
            // No tile channel - just open the app
            openMainApp()
        }
    }

    override fun onStartListening() {
        super.onStartListening()

        updateTileBasedOnAppState()
        
        // Start periodic monitoring only when tile becomes visible
        startPeriodicStateCheck()
    }

    override fun onStopListening() {
        // Runs while qsTile is still attached. This also sets lastStatus to "disconnected", which
        // is not reset below.
        updateTileState("disconnected", "VPN", "Tap to open app")
        stopPeriodicStateCheck()
        
        // Reset state
        engine = null
        // Unregistered so the engine's messenger keeps no handler for this stopped service.
        tileChannel?.setMethodCallHandler(null)
        tileChannel = null
        loaderInitialized = false
        hasActiveConnection = false
        vpnOperationInProgress = false
        waitingForStatusResponse = false
        // Zeroed so the first update and tap after the tile reappears are not throttled or
        // debounced.
        lastStatusUpdateTime = 0L
        lastTileClickTime = 0L
        
        super.onStopListening()
    }

}
