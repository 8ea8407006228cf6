/*
 * Stand-in for the Facebook SDK's CallbackManager (com.facebook): its sign-in service cannot run
 * here. The activity hands its results here; the ones for a registered request code reach the
 * callback registered for it.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** What a result for one request code is handed to. */
    interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    /** Registers the handler of a request code with a manager that Factory made. */
    static void register(CallbackManager manager, int requestCode, ResultHandler handler) {
        ((Factory.Impl) manager).handlers.put(requestCode, handler);
    }

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }

        private static final class Impl implements CallbackManager {
            private final Map<Integer, ResultHandler> handlers = new HashMap<>();

            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                ResultHandler handler = handlers.get(requestCode);
                if (handler == null) {
                    return false;
                }
                handler.onActivityResult(resultCode, data);
                return true;
            }
        }
    }
}
