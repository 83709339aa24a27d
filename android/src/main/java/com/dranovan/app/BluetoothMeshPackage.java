/*
 * Exposes the Bluetooth mesh native module to React Native: each createNativeModules call builds
 * one new BluetoothMeshModule around the context it is given.
 */
package com.dranovan.app;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers BluetoothMeshModule with React Native. It has no view managers.
 */
public class BluetoothMeshPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A fresh module is built on every call, so a new React context never shares the module of
        // an earlier one.
        return Collections.singletonList(new BluetoothMeshModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
