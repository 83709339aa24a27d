// Stand-in for React Native's JS side: a ReactApplicationContext whose device event emitter
// records each event that the modules emit, with its name and map.
package reacthost;

import android.content.Context;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RecordingReactContext extends ReactApplicationContext {
    public record Event(String name, ReadableMap params) {}

    public final List<Event> events = new ArrayList<>();
    // Named in full: ReactContext has a nested RCTDeviceEventEmitter of its own.
    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = new DeviceEventManagerModule.RCTDeviceEventEmitter() {
        @Override
        public void emit(String name, Object data) {
            events.add(new Event(name, (ReadableMap) data));
        }
    };

    public RecordingReactContext(Context base) {
        super(base);
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(emitter);
    }

    /** The maps of the events with this name, in the order they were emitted. */
    public List<ReadableMap> events(String name) {
        return events.stream().filter(e -> e.name().equals(name)).map(Event::params).collect(Collectors.toList());
    }
}
