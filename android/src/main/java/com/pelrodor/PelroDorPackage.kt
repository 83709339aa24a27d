/*
 * Hands React Native a single native module, built on the application context it passes in,
 * whenever it asks this package for modules.
 */
package com.pelrodor

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers PelroDorModule with React Native. It has no view managers.
 */
class PelroDorPackage : ReactPackage {
    /**
     * Each call builds a new PelroDorModule, so the instance is tied to the context passed in on
     * that call.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(PelroDorModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
