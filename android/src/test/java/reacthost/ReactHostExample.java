/*
 * Builds BluetoothMeshModule and PelroDorModule from their packages on one RecordingReactContext
 * and drives each through its promise methods in turn. Nothing is asserted: every call idles the
 * main looper before printing its RecordingPromise, so each printed line shows the settled result,
 * and all events both modules sent into the shared context are printed together at the end, before
 * each module is invalidated.
 */
package reacthost;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.dranovan.app.BluetoothMeshModule;
import com.dranovan.app.BluetoothMeshPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.pelrodor.PelroDorModule;
import com.pelrodor.PelroDorPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Plays React Native's part: creates the context, asks both packages for their modules, switches
 * Bluetooth on as a user would, calls a few methods of each as JS would, prints every promise
 * result and event, and tears the modules down as the host does. Run it with
 * mvn -q test -Dtest=ReactHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class ReactHostExample {
    private static final String SERVICE_UUID = "0000fd00-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC_UUID = "0000fd01-0000-1000-8000-00805f9b34fb";

    @Test
    public void run() {
        RecordingReactContext context = new RecordingReactContext(RuntimeEnvironment.getApplication());
        List<NativeModule> modules = new ArrayList<>();
        // Modules are collected in package order, so the casts below hold only while each package
        // returns exactly one module, the mesh package's first.
        for (ReactPackage reactPackage : List.of(new BluetoothMeshPackage(), new PelroDorPackage())) {
            modules.addAll(reactPackage.createNativeModules(context));
        }
        BluetoothMeshModule mesh = (BluetoothMeshModule) modules.get(0);
        PelroDorModule pelroDor = (PelroDorModule) modules.get(1);
        // Bluetooth is switched on after the modules exist but before any call, since
        // PelroDorModule's initialize rejects while the adapter is off.
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);

        call(mesh.getName() + ".startGattServer", p -> mesh.startGattServer(SERVICE_UUID, CHARACTERISTIC_UUID, "hello", p));
        call(mesh.getName() + ".startAdvertising", p -> mesh.startAdvertising(SERVICE_UUID, "1a2b3c4d", p));
        call(mesh.getName() + ".startScanning", p -> mesh.startScanning(SERVICE_UUID, p));
        call(mesh.getName() + ".broadcastPacket", p -> mesh.broadcastPacket("{\"type\":\"ping\"}", p));
        call(pelroDor.getName() + ".initialize", p -> pelroDor.initialize(JavaOnlyMap.of("maxConnections", 3), p));
        call(pelroDor.getName() + ".start", pelroDor::start);
        call(pelroDor.getName() + ".getDeviceId", pelroDor::getDeviceId);
        call(pelroDor.getName() + ".getPeers", pelroDor::getPeers);
        call(pelroDor.getName() + ".stop", pelroDor::stop);

        System.out.println("events emitted: " + context.events.size());
        for (RecordingReactContext.Event event : context.events) {
            System.out.println("event " + event.name() + " " + event.params());
        }
        for (NativeModule module : modules) {
            module.invalidate();
        }
    }

    /**
     * A promise still waiting on a delayed task prints as pending, since idle does not advance the
     * clock.
     */
    private static void call(String name, Consumer<Promise> method) {
        RecordingPromise promise = new RecordingPromise();
        method.accept(promise);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(name + " -> " + promise);
    }
}
