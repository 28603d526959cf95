/*
 * Stand-in for the secure keypad SDK's keypad screen (its own keypad UI can't show here): a plain
 * password screen with the label, hint and length limits of the mTK_* extras. OK returns
 * RESULT_OK with mTK_cipherDataEx (the text encrypted for TransKeyCipher), mTK_secureKey and
 * mTK_dummyData (the masked text); cancel or back returns RESULT_CANCELED.
 */
package com.quarira.transkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class TransKeyActivity extends Activity {

    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent params = getIntent();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(this);
        label.setId(android.R.id.title);
        label.setText(params.getStringExtra("mTK_label"));
        layout.addView(label);
        input = new EditText(this);
        input.setId(android.R.id.edit);
        input.setHint(params.getStringExtra("mTK_setHint"));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(input);

        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(button(android.R.id.button2, "취소", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }));
        buttons.addView(button(android.R.id.button1, "확인", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        }));
        layout.addView(buttons);
        setContentView(layout);
    }

    private Button button(int id, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private void done() {
        Intent params = getIntent();
        String text = input.getText().toString();
        if (text.length() < params.getIntExtra("mTK_minLength", 0)) {
            Toast.makeText(this, params.getStringExtra("mTK_minLengthMessage"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (text.length() > params.getIntExtra("mTK_maxLength", Integer.MAX_VALUE)) {
            Toast.makeText(this, params.getStringExtra("mTK_maxLengthMessage"), Toast.LENGTH_SHORT).show();
            return;
        }
        byte[] random = params.getByteArrayExtra("mTK_Pbkdf_randkey");
        if (random == null) {
            random = new byte[0];
        }
        byte[] secureKey = new byte[16];
        new SecureRandom().nextBytes(secureKey);
        byte[] encrypted;
        try {
            encrypted = TransKeyCipher.run(true, secureKey, random, text.getBytes(StandardCharsets.UTF_8));
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException(e);
        }
        char[] dummy = new char[text.length()];
        java.util.Arrays.fill(dummy, '*');

        Intent result = new Intent();
        result.putExtra("mTK_cipherDataEx", Hex.toHexString(Arrays.concatenate(new byte[] {(byte) random.length}, random, encrypted)));
        result.putExtra("mTK_secureKey", secureKey);
        result.putExtra("mTK_dummyData", new String(dummy));
        setResult(RESULT_OK, result);
        finish();
    }
}
