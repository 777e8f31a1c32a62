package jp.valbemex.brs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.valbemex.brs.device.DeviceConfig;
import jp.valbemex.brs.gameservice.GameService;
import jp.valbemex.brs.purchase.Purchase;

/**
 * The app's activity. It hands itself to the static bridges, and callEngine is the way back to the
 * native engine, which hands in its receiver when it starts.
 */
public class NativeAndroid extends Activity {

    /**
     * The engine's side of callEngine: a callback name and its JSON text.
     */
    public interface EngineReceiver {
        void onCallback(String callback_name, String json);
    }

    private static EngineReceiver mEngine;

    public static void setEngineReceiver(EngineReceiver engine)
    {
        mEngine = engine;
    }

    public static void callEngine(String callback_name, String json)
    {
        mEngine.onCallback(callback_name, json);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceConfig.setContext(this);
        Purchase.setContext(this);
        GameService.setContext(this);
    }

    // Passes an activity result on to the sign-in flow and the billing helper.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!GameService.handleActivityResult(requestCode, resultCode, data)
                && !Purchase.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
