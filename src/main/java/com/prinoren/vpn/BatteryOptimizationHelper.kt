package com.prinoren.vpn

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

object BatteryOptimizationHelper {
    private const val TAG = "BatteryOptimization"

    fun isBatteryOptimizationIgnored(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Tries the candidate intents in order and stops at the first one that starts. Returns false
     * only if none could be started. True means a screen was shown, not that the exemption was
     * granted.
     */
    fun openBatteryOptimizationSettings(context: Context): Boolean {
        val uri = Uri.parse("package:${context.packageName}")
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Quick check if already exempted
        // If the check throws, the app is treated as not exempt, so the direct request dialog is
        // still offered.
        val alreadyIgnored = try {
            pm.isIgnoringBatteryOptimizations(context.packageName)
        } catch (e: Exception) {
            false
        }

        // Build list of candidate intents in order of preference
        val intents = mutableListOf<Intent>()
        // Only add the request direct dialog if not already ignored
        if (!alreadyIgnored) {
            intents += Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = uri
            }
        }
        // App details page — guide user to the battery settings for app
        intents += Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = uri
            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        }
        // Last-resort: generic battery settings
        intents += Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

        for (intent in intents) {
            try {
                // If not from Activity, ensure NEW_TASK flag
                if (context !is android.app.Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // Safety: ensure some activity can handle it
                // A missing handler is raised as an exception, so the catch below moves on to the
                // next candidate.
                if (intent.resolveActivity(context.packageManager) == null) {
                    throw ActivityNotFoundException("No activity found for ${intent.action}")
                }
                context.startActivity(intent)
                return true
            } catch (e: Exception) {
            }
        }
        return false
    }

    /**
     * Returns true when the app is already exempt or when either settings screen was started.
     */
    fun requestBatteryOptimizationExemption(context: Context): Boolean {
        return try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val packageName = context.packageName

            if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                return true
            }

            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            }

            if (context !is android.app.Activity) {
                // Assigning flags replaces any flags already on the intent.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            context.startActivity(intent)
            true
        } catch (e: Exception) {
            // Reached when the status check or the direct request throws. Opens the generic list
            // instead.
            try {
                val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                    if (context !is android.app.Activity) {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                }
                context.startActivity(intent)
                true
            } catch (e2: Exception) {
                false
            }
        }
    }
}
