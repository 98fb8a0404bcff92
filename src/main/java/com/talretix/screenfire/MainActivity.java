package com.talretix.screenfire;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * The launcher: shows StartFragment and starts CrackService in the mode of the button pressed.
 * CrackService reopens it by the "MainActivity" action when it ends.
 */
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new StartFragment()).commit();
        }
        findViewById(R.id.mode1).setOnClickListener(new ModeClickListener(1));
        findViewById(R.id.mode2).setOnClickListener(new ModeClickListener(2));
    }

    class ModeClickListener implements View.OnClickListener {
        final int mode;

        ModeClickListener(int mode) {
            this.mode = mode;
        }

        @Override
        public void onClick(View view) {
            startService(new Intent(MainActivity.this, CrackService.class).putExtra("mode", mode));
            finish();
        }
    }
}
