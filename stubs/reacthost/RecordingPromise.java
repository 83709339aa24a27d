// Stand-in for React Native's Promise, whose own implementation builds a native map on reject:
// records whether it was resolved or rejected, and with what.
package reacthost;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/**
 * Unlike React Native's own Promise implementation, which passes userInfo and the throwable on to
 * JavaScript, these reject overloads drop userInfo and keep at most the throwable's message.
 */
public class RecordingPromise implements Promise {
    public boolean settled;
    public Object value;
    public String code;
    public String message;

    @Override
    public void resolve(Object value) {
        settled = true;
        this.value = value;
    }

    @Override
    public void reject(String code, String message) {
        settled = true;
        this.code = code;
        this.message = message;
    }

    @Override
    public void reject(String code, Throwable throwable) {
        reject(code, throwable.getMessage());
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        reject(code, message);
    }

    @Override
    public void reject(Throwable throwable) {
        reject(null, throwable.getMessage());
    }

    @Override
    public void reject(Throwable throwable, WritableMap userInfo) {
        reject(throwable);
    }

    @Override
    public void reject(String code, WritableMap userInfo) {
        reject(code, (String) null);
    }

    @Override
    public void reject(String code, Throwable throwable, WritableMap userInfo) {
        reject(code, throwable);
    }

    @Override
    public void reject(String code, String message, WritableMap userInfo) {
        reject(code, message);
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        reject(code, message);
    }

    @Override
    public void reject(String message) {
        reject(null, message);
    }

    @Override
    public String toString() {
        return !settled ? "pending" : code == null ? "resolved: " + value : "rejected " + code + ": " + message;
    }
}
