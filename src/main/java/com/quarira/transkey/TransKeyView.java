/*
 * Hosts a secure on-screen keypad: it inflates a layout, builds KeypadView instances for the
 * active keypad type and receives their key events through onKey and onDrawPopup as the
 * IKeypadActionListener. Each accepted key press becomes a 16-byte block holding the keypad type,
 * the key index and optional random padding; the block is encrypted with the TransKeyCipher and
 * appended to keyState.cipherData. Alongside it, the visible field gets a key image, asterisk or
 * text view, and keyState.dummyText gets one random placeholder character. A Handler posts a
 * delayed BackspaceTask after image input, and m_containerZoom shows an enlarged popup of the
 * pressed key. On Done, Cancel or a close, setIntentData packs hex cipher data, padding blocks,
 * keyed digests and counts into an Intent for the ITransKeyActionListener. All input state lives
 * in the shared KeypadOptions object, so a view built from it through copyFromData redraws input
 * already entered.
 */
package com.quarira.transkey;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Acts as click listener for its own Done, Cancel and Clear buttons and as keypad listener for
 * every KeypadView it creates, so all input paths meet in this class and share keyState.
 */
public class TransKeyView extends LinearLayout
        implements
        android.view.View.OnClickListener,
        IKeypadActionListener {
    private static final String LOG_TAG = "";
    /**
     * Resource name of the masking image; DisplayImage, ReplaceLastCharToAsterisk, addImage and
     * addCursorView all look it up with the same resource type and package.
     */
    static String asteriskImageName = "";
    /**
     * Image-name prefixes chosen by DisplayImage: index 0 for lowercase letters, 1 for uppercase
     * letters, 2 for digits and key columns 10 to 20, and 3 for the remaining symbol columns.
     */
    static String[] keyImagePrefixes = new String[]{
            Utils.decode(""),
            Utils.decode(""),
            Utils.decode(""),
            Utils.decode(""),
            Utils.decode("")};
    private final String passwordChar = "";
    /**
     * Looked up from the inflated layout during init; onClick compares the clicked view's ID
     * against it to detect Done.
     */
    ImageButton confirmButton = null;
    ImageButton cancelButton = null;
    Window window = null;
    /**
     * Filled once by getStatusBarHeight and subtracted from key coordinates so popups line up with
     * keys inside a window that starts below the status bar.
     */
    int statusBarHeight = 0;
    /**
     * Set on the first measurement, so getStatusBarHeight reads the window frame only once per
     * view.
     */
    boolean statusBarMeasured = false;
    /**
     * Prepended to a key image name to find the larger preview drawable shown in m_lastInputView;
     * setCustumNaviImagePrefix sets it, and an empty value makes the lookup use the plain key
     * image name.
     */
    String imagePrefix = "";
    /**
     * Shift lock flag; handleShift toggles it, and handleCharacter skips the automatic return to
     * lowercase while it is true.
     */
    public boolean m_isUpperFixMode = false;
    boolean showClearButton = true;
    /**
     * Name of the last key image drawn, kept so reloadLastInput can show the same preview again.
     */
    String lastInputName = null;
    /**
     * Delay before the posted threadTask runs; postDelayed gets it times 1000, so the default 2
     * means 2000 ms.
     */
    int pressDelaySeconds = 2;
    /**
     * When true, handleCharacter fills bytes 2 to 15 of each key block with random bytes; when
     * false those bytes stay zero.
     */
    boolean randomizePadding = true;
    boolean keypadShuffle = false;
    String dialogTitle = "";
    /**
     * Pixel size derived in init as the dp option times scaledDensity, e.g. 40 dp at density 2.0
     * gives 80 px; passed to every KeypadView built by showKeypad.
     */
    int keyWidth = 0;
    int keyHeight = 0;
    int keySpacing = 0;
    /**
     * Kept between presses so a repeated max-length warning updates the same Toast text instead of
     * stacking new toasts; setIntentData and Clear cancel it.
     */
    Toast toast = null;
    Context context;
    Resources resources;
    /**
     * The KeypadOptions shared with the caller; inputCount, cipherData and dummyText in it must
     * stay in step, with cipherData holding exactly 16 bytes per counted input.
     */
    KeypadOptions keyState;
    private ImageButton m_btnClearAll = null;
    private EditText editText;
    private LinearLayout imageKeyContainer;
    private HorizontalScrollView keyscrollView;
    private ImageView m_lastInputView;
    /**
     * Holds up to five keypads, one per keypad type 5 to 9, indexed by type minus 5; showKeypad
     * replaces a slot each time that type is shown.
     */
    private KeypadView[] normalKeypad;
    /**
     * Keypad that receives key events and supplies keypadType and getScaleRate for image scaling
     * and popup placement.
     */
    private KeypadView curKeyPad;
    private FrameLayout keypadContainer;

    // ポップアップ
    private Drawable m_dNumberPopup;
    private Drawable m_dLeftQuertyPopup;
    private Drawable m_dMidQuertyPopup;
    private Drawable m_dRightQuertyPopup;
    /**
     * Container for the zoom popup; its children are found by tag, 0 for the popup background and
     * 1 for the enlarged key image.
     */
    private RelativeLayout m_containerZoom;
    /**
     * Display scaledDensity, used for dp-to-pixel conversion of key sizes and for the right margin
     * of text input views.
     */
    private float m_iScale;
    ITransKeyActionListener actionListener;
    TransKeyCipher cipher;
    // 音ならし
    private int soundid;
    private SoundPool sound_pool;
    /**
     * Created on the constructing thread, so threadTask runs on that thread's looper; every add,
     * clear and backspace removes pending callbacks through it first.
     */
    private Handler handler = new Handler();
    /**
     * Created before init in each constructor, because init may reach addImage or handleBackspace
     * paths that post or remove it.
     */
    private Runnable threadTask;

    /**
     * Short form: keypad sizes, scale, cursor, sound and layout variants stay at their
     * KeypadOptions defaults, and only the listed options are set.
     */
    public TransKeyView(Context context, TransKeyCipher cipher, int mode, int keyType, String viewTitle, int maxLength, int minLength, int uniquID, boolean isFullKey, boolean isIgnoreKey, boolean toggleMode,
                        String defaultMessage, String toastMessage, String Message, boolean randomizePaddingEnabled, String title) {
        super(context);
        threadTask = new BackspaceTask(this);
        init(cipher, mode, keyType, viewTitle, maxLength, minLength, uniquID, isFullKey, isIgnoreKey, toggleMode, defaultMessage, toastMessage, Message, randomizePaddingEnabled, title);
    }

    /**
     * Rebuilds the input field from stored state after the view is recreated: for each of the
     * inputCount blocks it picks an image, adds a DisplayImageView and then restores the cursor
     * once at the end.
     */
    private void DisplayImage() {
        String imageName = null;
        // Reused buffer for one 16-byte ciphertext block per loop pass.
        byte[] encrypted = new byte[16];

        if (keyState.inputCount > 0) {
            for (int i = 0; i < keyState.inputCount; i++) {
                Drawable image = null;
                // Because i runs below inputCount, key types 2 and 3 draw every stored input as
                // the asterisk and never decrypt a block.
                if ((keyState.keyType == 2 || keyState.keyType == 3)
                        && i != keyState.inputCount) {
                    int resID = resources.getIdentifier(asteriskImageName, Utils.decode(""), this.getContext().getPackageName());
                    image = resources.getDrawable(resID);
                } else {
                    // Block i starts at byte i * 16, e.g. the third input (i = 2) is bytes 32 to
                    // 47 of cipherData.
                    System.arraycopy(keyState.cipherData, i * 16, encrypted, 0, 16);
                    byte[] plain = cipher.decryptData(encrypted, 16);

                    // keypad type and key index of the stored input
                    int keyRow = plain[0] - 1;
                    int keyCol = plain[1] - 1;

                    int chaKeyCode = 0;
                    // Rows 4 to 9 map to keyCodesRow0 to keyCodesRow5; any other row leaves
                    // chaKeyCode at 0. A space press was stored as 0x06 and 0x25, which arrives
                    // here as row 5, column 36.
                    switch (keyRow) {
                        case 4:
                            chaKeyCode = KeypadView.keyCodesRow0[keyCol];
                            break;
                        case 5:
                            chaKeyCode = KeypadView.keyCodesRow1[keyCol];
                            break;
                        case 6:
                            chaKeyCode = KeypadView.keyCodesRow2[keyCol];
                            break;
                        case 7:
                            chaKeyCode = KeypadView.keyCodesRow3[keyCol];
                            break;
                        case 8:
                            chaKeyCode = KeypadView.keyCodesRow4[keyCol];
                            break;
                        case 9:
                            chaKeyCode = KeypadView.keyCodesRow5[keyCol];
                            break;
                    }

                    // The table value goes through TransKeyCipher.DEC_WORD and is cast to a char
                    // only to classify it below; the character itself is not kept.
                    char ch = (char) TransKeyCipher.DEC_WORD(chaKeyCode);

                    // Letters index their image by alphabet position, e.g. 'c' gives 2 appended to
                    // the lowercase prefix.
                    if (Character.isLowerCase(ch)) {
                        int num = ch - 'a';
                        imageName = new StringBuilder().insert(0, keyImagePrefixes[0]).append(num).toString();
                    } else if (Character.isUpperCase(ch)) {
                        int num = ch - 'A';
                        imageName = new StringBuilder().insert(0, keyImagePrefixes[1]).append(num).toString();
                    } else if (Character.isDigit(ch)) {
                        imageName = new StringBuilder().insert(0, keyImagePrefixes[2]).append(keyCol).toString();
                    } else if (Character.isWhitespace(ch)) {
                        imageName = Utils.decode("");
                    } else if (keyCol >= 10 && keyCol < 21) {
                        imageName = new StringBuilder().insert(0, keyImagePrefixes[2]).append(keyCol).toString();
                    } else {
                        // Columns from 21 up are shifted down by 11 before use with the symbol
                        // prefix, e.g. column 23 becomes 12.
                        if (keyCol >= 21) {
                            keyCol = keyCol - 11;
                        }
                        imageName = new StringBuilder().insert(0, keyImagePrefixes[3]).append(keyCol).toString();
                    }

                    int resID = resources.getIdentifier(imageName, Utils.decode(""), context.getPackageName());
                    image = resources.getDrawable(resID);

                }
                // Records the name for reloadLastInput; in the asterisk branch imageName is never
                // assigned, so it keeps its previous value.
                lastInputName = imageName;
                DisplayImageView kView = new DisplayImageView(this, getContext());
                // 축소비
                if (keyState.imageScaleDown > 0) {
                    int newW = (int) (image.getIntrinsicWidth() * (100 - keyState.imageScaleDown) / 100f * curKeyPad.getScaleRate());
                    int newH = (int) (image.getIntrinsicHeight() * (100 - keyState.imageScaleDown) / 100f * curKeyPad.getScaleRate());
                    kView.setLayoutParams(new LayoutParams(newW, newH));
                }
                kView.setImageDrawable(image);
                imageKeyContainer.addView(kView);
                // The preview image uses imagePrefix plus the key image name, so it can be a
                // separate larger drawable per key.
                if (m_lastInputView != null) {
                    int resID = resources.getIdentifier(new StringBuilder().insert(0, imagePrefix).append(imageName).toString(), Utils.decode(""), context.getPackageName());
                    if (imageName != null) {
                        Drawable drawable = resources.getDrawable(resID);
                        m_lastInputView.setImageDrawable(drawable);
                    }
                }
            }
            // Called only after all views are added, so the cursor pair ends up after the last
            // restored input.
            resumeCursor();
        }
    }

    /**
     * Masks the newest input for key types 2, 3 and 4 by swapping the last input view for an
     * asterisk view; every call also hides the zoom popup, including for other key types.
     */
    final void ReplaceLastCharToAsterisk() {
        if (keyState.keyType == 2 || keyState.keyType == 3 ||
                keyState.keyType == 4) {
            // The cursor and its spacer must be removed first, otherwise the last child would be
            // the spacer and the input view would survive.
            if (keyState.useCursor) {
                removeCursorView(imageKeyContainer);
            }
            int count = imageKeyContainer.getChildCount();
            if (count > 0) {
                // For key type 4 the asterisk is put back at index count - 1, the slot the removed
                // view occupied; the inner count check is always true here since count > 0.
                if (keyState.keyType == 4) {
                    if (count >= 1) {
                        imageKeyContainer.removeViewAt(count - 1);
                    }
                } else {
                    imageKeyContainer.removeViewAt(count - 1);
                }
                // Resolved again on each call rather than cached, so a resource change follows the
                // current package resources.
                int resID = resources.getIdentifier(asteriskImageName, Utils.decode(""), this.getContext().getPackageName());
                Drawable image = resources.getDrawable(resID);
                ReplacedImageView kView = new ReplacedImageView(this, getContext());
                // 축소비
                if (keyState.imageScaleDown > 0) {
                    int newW = (int) (image.getIntrinsicWidth() * (100 - keyState.imageScaleDown) / 100f * curKeyPad.getScaleRate());
                    int newH = (int) (image.getIntrinsicHeight() * (100 - keyState.imageScaleDown) / 100f * curKeyPad.getScaleRate());
                    kView.setLayoutParams(new LayoutParams(newW, newH));
                }
                kView.setImageDrawable(image);
                if (keyState.keyType == 4) {
                    if (count >= 1) {
                        imageKeyContainer.addView(kView, count - 1);
                    }
                } else {
                    imageKeyContainer.addView(kView);
                }
                // Re-adds the cursor pair after the new asterisk so the cursor stays at the end of
                // the row.
                resumeCursor();
            }
        }
        TouchZoomUp();
    }

    /**
     * Appends a 2 px wide full-height CursorView and, after it, an invisible asterisk image that
     * keeps the row as tall as a real input; removeCursorView depends on this pair order.
     */
    private void addCursorView(LinearLayout keyCon) {
        CursorView cursor = new CursorView(context);
        cursor.setLayoutParams(new LayoutParams(2, LayoutParams.FILL_PARENT));
        keyCon.addView(cursor);
        int resID = context.getResources().getIdentifier(asteriskImageName, Utils.decode(""), context.getPackageName());
        Drawable stdDrawable = context.getResources().getDrawable(resID);

        ImageView invisible = new ImageView(context);
        invisible.setImageDrawable(stdDrawable);

        // 축소비
        if (keyState.imageScaleDown > 0) {
            int newW = (int) (stdDrawable.getIntrinsicWidth() * (100 - keyState.imageScaleDown) / 100f * curKeyPad.getScaleRate());
            int newH = (int) (stdDrawable.getIntrinsicHeight() * (100 - keyState.imageScaleDown) / 100f * curKeyPad.getScaleRate());
            // EditText의 높이보다 이미지가 클 경우 줄임
            if (newH > editText.getHeight()) {
                float scale = (float) (editText.getHeight() * 0.75 / newH);
                // The compound assignment multiplies in float and casts back to int, truncating
                // the result.
                newW *= scale;
                newH *= scale;
            }
            invisible.setLayoutParams(new LayoutParams(newW,
                    newH));
        }

        invisible.setVisibility(View.INVISIBLE);
        keyCon.addView(invisible);
    }

    /**
     * Shows the pressed key as an image: earlier input is masked first, the new ImageInputView
     * goes to the end, and the preview and delayed masking are updated.
     */
    private void addImage(KeyButton keyMap) {
        // Masks the previous input before the new one is added, so at most the newest input is
        // visible as a key image.
        ReplaceLastCharToAsterisk();

        int keyCode = keyMap.keyCode;

        // Key image names come from ITranskeyCommon.getKeyLabel for the current keypad type and
        // the key code, so the same code can map to different images on different keypads.
        String id = ITranskeyCommon.getKeyLabel(curKeyPad.keypadType, keyCode);
        int resID = resources.getIdentifier(id, Utils.decode(""), this.getContext().getPackageName());
        Drawable image = resources.getDrawable(resID);
        // Key type 3 never shows the real key image, even briefly; the asterisk is used from the
        // start.
        if (keyState.keyType == 3) {
            resID = resources.getIdentifier(asteriskImageName, Utils.decode(""), this.getContext().getPackageName());
            image = resources.getDrawable(resID);
        }

        if (keyState.useCursor) {
            removeCursorView(imageKeyContainer);
        }
        ImageInputView kView = new ImageInputView(this, getContext());

        // 축소비
        if (keyState.imageScaleDown > 0) {
            int newW = (int) (image.getIntrinsicWidth() * (100 - keyState.imageScaleDown) / 100f * curKeyPad.getScaleRate());
            int newH = (int) (image.getIntrinsicHeight() * (100 - keyState.imageScaleDown) / 100f * curKeyPad.getScaleRate());
            kView.setLayoutParams(new LayoutParams(newW, newH));
        }

        kView.setImageDrawable(image);
        imageKeyContainer.addView(kView);
        lastInputName = id;
        if (m_lastInputView != null) {
            int resID2 = resources.getIdentifier(new StringBuilder().insert(0, imagePrefix).append(id).toString(), Utils.decode(""), this.getContext().getPackageName());
            Drawable drawable = null;
            // getIdentifier returns 0 when no preview drawable exists for this prefix, so the
            // preview is left unchanged rather than loading resource 0.
            if (resID2 != 0) {
                drawable = resources.getDrawable(resID2);
            }
            if (drawable != null) {
                m_lastInputView.setImageDrawable(drawable);
            }
        }

        // show the key image briefly, then replace it with the asterisk
        if (!keyState.instantReplace) {
            // Cancels any pending task so that rapid presses restart the delay instead of running
            // several tasks.
            this.handler.removeCallbacks(this.threadTask);
            // Key type 4 never posts the delayed task.
            if (keyState.keyType != 4) {
                this.handler.postDelayed(this.threadTask, pressDelaySeconds * 1000);
            }
        } else {
            // With instantReplace the new image is masked at once, so the key image is never
            // shown.
            ReplaceLastCharToAsterisk();
        }

        resumeCursor();
    }

    /**
     * Text-style input for key types other than 0, 2, 3 and 4: an empty black TextInputView sized
     * from the EditText text size is appended instead of an image.
     */
    private void addText(KeyButton keyMap) {
        if (keyState.useCursor) {
            removeCursorView(imageKeyContainer);
        }

        TextInputView kView = new TextInputView(this, getContext());
        kView.setText("");
        kView.setTextColor(Color.BLACK);

        float size = editText.getTextSize();
        // Same percentage and keypad scale-rate scaling as images, applied to the EditText text
        // size, e.g. size 30, scaleDown 20 and rate 1.0 gives 24.
        if (keyState.imageScaleDown > 0) {
            kView.setTextSize(size * (100 - keyState.imageScaleDown) / 100f * curKeyPad.getScaleRate());
        } else {
            kView.setTextSize(size);
        }
        LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // Right margin of 3 scaled pixels, e.g. 6 px at scaledDensity 2.0, separating successive
        // text views.
        lp.rightMargin = (int) (m_iScale * 3);
        kView.setLayoutParams(lp);

        imageKeyContainer.addView(kView);

        String id = "";
        int resID = context.getResources().getIdentifier(id, Utils.decode(""), context.getPackageName());
        Drawable drawable = context.getResources().getDrawable(resID);

        if (m_lastInputView != null) {
            m_lastInputView.setImageDrawable(drawable);
        }

        resumeCursor();

        // Hides the popup here because addText, unlike addImage, does not go through
        // ReplaceLastCharToAsterisk.
        TouchZoomUp();
        if (!keyState.instantReplace) {
            handler.removeCallbacks(threadTask);
            if (keyState.keyType != 4) {
                handler.postDelayed(threadTask, pressDelaySeconds * 1000);
            }
        }
    }

    /**
     * Returns a random printable ASCII character: nextInt(93) yields 0 to 92, and adding 33 gives
     * codes 33 to 125. It returns the char 0 if the named algorithm is not available.
     */
    private char createDummy(int keyCode) {
        SecureRandom rnd = null;
        int num = 0;
        try {
            rnd = SecureRandom.getInstance(Utils.decode(""));
            num = rnd.nextInt(93);
        } catch (NoSuchAlgorithmException e) {
            if (Global.debug) {
                Utils.decode("");
                e.getStackTrace().toString();
            }
            return 0;
        }
        return (char) (num + 33);
    }

    /**
     * Redraws one empty DummyTextView per character of keyState.dummyText, using the same sizing
     * as addText, then restores the cursor once.
     */
    private void displayText() {
        if (keyState.dummyText.length() > 0) {
            for (int i = 0; i < keyState.dummyText.length(); i++) {
                DummyTextView kView = new DummyTextView(this, getContext());
                kView.setText("");
                kView.setTextColor(Color.BLACK);

                float size = editText.getTextSize();
                if (keyState.imageScaleDown > 0) {
                    kView.setTextSize(size * (100 - keyState.imageScaleDown) / 100f * curKeyPad.getScaleRate());
                } else {
                    kView.setTextSize(size);
                }
                LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);

                lp.rightMargin = (int) (m_iScale * 3);
                kView.setLayoutParams(lp);

                imageKeyContainer.addView(kView);

                String id = "";
                int resID = context.getResources().getIdentifier(id, Utils.decode(""), context.getPackageName());
                Drawable drawable = context.getResources().getDrawable(resID);

                if (m_lastInputView != null) {
                    m_lastInputView.setImageDrawable(drawable);
                }
            }

            resumeCursor();
        }
    }

    /**
     * Reports whether any child of the container is a CursorView; a null container counts as
     * having none.
     */
    private boolean existCursorView(LinearLayout keyCon) {
        if (keyCon == null) {
            return false;
        }
        int count = keyCon.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = keyCon.getChildAt(i);
            if (child instanceof CursorView) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the zoom container and the four popup backgrounds (number keypad, left, middle and
     * right QWERTY columns) from the current resources; showKeypad calls it before each keypad
     * switch.
     */
    private void getPopupRes() {
        String packageName = context.getPackageName();
        int resID = 0;

        resID = resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName);
        m_containerZoom = findViewById(resID);

        resID = resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName);
        m_dNumberPopup = resources.getDrawable(resID);

        resID = resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName);
        m_dLeftQuertyPopup = resources.getDrawable(resID);

        resID = resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName);
        m_dMidQuertyPopup = resources.getDrawable(resID);

        resID = resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName);
        m_dRightQuertyPopup = resources.getDrawable(resID);

    }

    /**
     * Deletes the newest input: it cancels the pending masking task, removes the cursor, drops the
     * last view and then shortens cipherData and dummyText by one entry.
     */
    private void handleBackspace() {
        if (keyState.keyType == 0 ||
                keyState.keyType == 2 ||
                keyState.keyType == 3 ||
                keyState.keyType == 4) {
            // Cancelling first stops a pending task from acting on the view list after the last
            // child has been removed.
            handler.removeCallbacks(threadTask);
            if (keyState.useCursor) {
                removeCursorView(imageKeyContainer);
            }
            int count = imageKeyContainer.getChildCount();
            if (count > 0) {
                imageKeyContainer.removeViewAt(count - 1);
                resumeCursor();
                setScroll();
            } else if (count == 0) {
                resumeCursor();
            }
        } else {
            handler.removeCallbacks(threadTask);
            if (keyState.useCursor) {
                removeCursorView(imageKeyContainer);
            }
            int count = imageKeyContainer.getChildCount();
            if (count > 0) {
                imageKeyContainer.removeViewAt(count - 1);
                // For text-style input the cursor is re-added directly instead of through
                // resumeCursor; both only add it when useCursor is set.
                if (keyState.useCursor) {
                    addCursorView(imageKeyContainer);
                }
                // 스크롤
                setScroll();
            } else if (count == 0) {
                resumeCursor();
            }
        }
        // The cipher data is shortened only when dummyText shows stored input; both grow together
        // in handleCharacter, so they shrink together here.
        if (keyState.dummyText.length() > 0) {
            try {
                if (keyState.inputCount > 1) {
                    // Keeps the first inputCount - 1 blocks, e.g. inputCount 3 copies bytes 0 to
                    // 31 into a new 32-byte array.
                    byte[] temp = new byte[16 * (keyState.inputCount - 1)];
                    System.arraycopy(keyState.cipherData, 0, temp, 0, 16 * (keyState.inputCount - 1));
                    keyState.cipherData = temp;
                    keyState.inputCount--;
                } else {
                    // Removing the only input resets to the same empty state that Clear uses: null
                    // data and count 0.
                    keyState.cipherData = null;
                    keyState.inputCount = 0;
                }
            } catch (Exception e) {
                // On a copy failure the error message is handed to handleClose, and dummyText is
                // left untouched by the early return.
                handleClose(e.getMessage());

                if (Global.debug) {
                    Utils.decode("");
                    e.getStackTrace().toString();
                }
                return;
            }

            keyState.dummyText = keyState.dummyText.substring(0, keyState.dummyText.length() - 1);
        }

        if (m_lastInputView != null) {
            m_lastInputView.setImageDrawable(null);
        }
    }

    /**
     * Sends a cancel result; the message extras are added only for a non-empty message, and
     * nothing happens when no listener is set.
     */
    private void handleCancel(String message) {
        if (this.actionListener != null) { // If the action listener has been set
            Intent intent = new Intent();
            if (message != null && message.length() > 0) {
                intent.putExtra("", 0);
                intent.putExtra("", message);
            }
            setIntentData(intent);
            this.actionListener.cancel(intent);
        }
    }

    /**
     * Turns a key press into an encrypted 16-byte block, appends it to cipherData, adds a
     * placeholder character and the visible entry, then applies auto-shift.
     */
    private void handleCharacter(KeyButton keyMap) {
        int keyCode = keyMap.keyCode;
        // Negative key codes other than -4 store nothing, but they still reach the auto-shift step
        // at the end of the method.
        if (keyCode < 0 && keyCode != -4)
            ;
        else {
            // At or above maxLength the key is refused; a warning toast appears only when a
            // non-empty toast text is configured.
            if (keyState.maxLength <= keyState.inputCount) {
                if (keyState.toast == null) {
                    return;
                }
                if (keyState.toast.length() == 0) {
                    return;
                }
                if (toast != null) {
                    toast.setText(keyState.toast);
                } else {
                    toast = Toast.makeText(this.context, keyState.toast, Toast.LENGTH_LONG);
                }
                int height = curKeyPad.screenInfo.height;
                // Raises the toast by a tenth of the screen height, e.g. a 1920 px screen gives a
                // y offset of -192.
                int _height = 0 - (height / 10);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, _height);
                toast.show();
                TouchZoomUp();
                return;
            }

            // block: keypad type, key index, random padding
            byte[] keyBlock = new byte[16];
            // Type and code are stored plus 1, so a zero byte can mark an empty block; padding
            // blocks built in setIntentData use zeros in these two positions.
            keyBlock[0] = (byte) (curKeyPad.keypadType + 1);
            keyBlock[1] = (byte) (keyCode + 1);
            if (randomizePadding) {
                try {
                    SecureRandom rnd = SecureRandom.getInstance(Utils.decode(""));
                    byte[] randomData = new byte[14];
                    rnd.nextBytes(randomData);
                    System.arraycopy(randomData, 0, keyBlock, 2, 14);
                } catch (NoSuchAlgorithmException e) {
                    // Falls back to the default SecureRandom provider so the padding is still
                    // random when the named algorithm is missing.
                    SecureRandom rand = new SecureRandom();
                    byte[] randomData = new byte[14];
                    rand.nextBytes(randomData);
                    System.arraycopy(randomData, 0, keyBlock, 2, 14);
                    e.printStackTrace();
                }

            }
            // Space is stored as the fixed pair 0x06 and 0x25 whatever keypad produced it, which
            // DisplayImage later reads as row 5, column 36.
            if (keyMap.keyCode == KeypadView.KEY_CODE_SPACE) {
                keyBlock[0] = 0x06;
                keyBlock[1] = 0x25;
            }

            try {
                byte[] encryptedData = cipher.encryptData(keyBlock, 16);
                // Appends by allocating a larger array, e.g. with 2 inputs the new array is 48
                // bytes: the old 32 followed by the new block.
                if (keyState.inputCount > 0) {
                    byte[] clone = null;
                    clone = new byte[(keyState.inputCount + 1) * 16];

                    System.arraycopy(keyState.cipherData, 0, clone, 0, keyState.cipherData.length);
                    System.arraycopy(encryptedData, 0, clone, keyState.cipherData.length, encryptedData.length);

                    keyState.cipherData = clone;

                } else {
                    keyState.cipherData = encryptedData; // Just copy the new
                    // input section
                }
                // Incremented only after cipherData has grown, so inputCount * 16 matches its
                // length.
                keyState.inputCount++;
            } catch (Exception ex) {
                // An encryption failure closes the keypad through handleClose with the exception
                // message, and the press is not counted.
                handleClose(ex.getMessage());
                if (Global.debug) {
                    Utils.decode("");
                    ex.getStackTrace().toString();
                }
                return;
            }

            if (Global.debug) {
                Utils.decode("");
                Utils.decode("");
            }

            // Key code -4 is stored like a character but gets no press sound here.
            if (keyMap.keyCode != -4) {
                playBtnEffectOnlyInternalSound(keyMap);
            }

            // Each stored input adds exactly one random placeholder character, so dummyText length
            // follows inputCount.
            char ch = createDummy(keyMap.keyCode);
            keyState.dummyText = keyState.dummyText + ch;
            if (keyState.keyType == 0 ||
                    keyState.keyType == 2 ||
                    keyState.keyType == 3 ||
                    keyState.keyType == 4) {
                addImage(keyMap);
            } else {
                addText(keyMap);
            }
        }

        // return to the unshifted keypad unless shift is locked
        if (keyState.autoShift) {
            // With auto-shift on and no shift lock, one character typed on an uppercase keypad
            // switches back to the matching lowercase keypad.
            if (!m_isUpperFixMode) {
                if (curKeyPad.keypadType == KeypadView.KEYPAD_TYPE_QWERTY_UPPER) {
                    showKeypad(KeypadView.KEYPAD_TYPE_QWERTY_LOWER);
                } else if (curKeyPad.keypadType == KeypadView.KEYPAD_TYPE_ABC_UPPER) {
                    showKeypad(KeypadView.KEYPAD_TYPE_ABC_LOWER);
                }
            }
        }
    }

    /**
     * Sends a done result, used for normal completion and for internal errors; an error message
     * goes into the extras when non-empty.
     */
    private void handleClose(String message) {
        if (this.actionListener != null) { // If the action listener has been set
            Intent intent = new Intent();
            if (message != null && message.length() > 0) {
                intent.putExtra("", 0);
                intent.putExtra("", message);
            }
            setIntentData(intent);
            this.actionListener.done(intent);
        }
    }

    /**
     * Cycles case per keypad family. From lowercase it goes to uppercase. From uppercase with
     * autoShift, the first press locks shift and re-shows uppercase, and the next press unlocks
     * and returns to lowercase; without autoShift it returns to lowercase directly.
     */
    private void handleShift() {
        switch (curKeyPad.keypadType) {
            case KeypadView.KEYPAD_TYPE_QWERTY_LOWER:
                showKeypad(KeypadView.KEYPAD_TYPE_QWERTY_UPPER);
                break;
            case KeypadView.KEYPAD_TYPE_QWERTY_UPPER:
                if (keyState.autoShift) {
                    if (!m_isUpperFixMode) {
                        m_isUpperFixMode = true;
                        keyState.upperFixed = true;
                        showKeypad(KeypadView.KEYPAD_TYPE_QWERTY_UPPER);
                    } else {
                        m_isUpperFixMode = false;
                        keyState.upperFixed = false;
                        showKeypad(KeypadView.KEYPAD_TYPE_QWERTY_LOWER);
                    }
                } else {
                    showKeypad(KeypadView.KEYPAD_TYPE_QWERTY_LOWER);
                }
                break;
            case KeypadView.KEYPAD_TYPE_ABC_LOWER:
                showKeypad(KeypadView.KEYPAD_TYPE_ABC_UPPER);
                break;
            case KeypadView.KEYPAD_TYPE_ABC_UPPER:
                if (keyState.autoShift) {
                    if (!m_isUpperFixMode) {
                        m_isUpperFixMode = true;
                        keyState.upperFixed = true;
                        showKeypad(KeypadView.KEYPAD_TYPE_ABC_UPPER);
                    } else {
                        m_isUpperFixMode = false;
                        keyState.upperFixed = false;
                        showKeypad(KeypadView.KEYPAD_TYPE_ABC_LOWER);
                    }
                } else {
                    showKeypad(KeypadView.KEYPAD_TYPE_ABC_LOWER);
                }
                break;
        }
    }

    /**
     * Packs the short constructor's arguments into a new KeypadOptions, with the starting keypad
     * equal to mode and upperFixed taken from the current shift-lock flag, then runs the main
     * setup.
     */
    private void init(TransKeyCipher cipher, int mode, int keyType, String viewTitle, int maxLength, int minLength, int uniquID, boolean isFullKey, boolean isIgnoreKey, boolean toggleMode,
                      String defaultMessage, String toastMessage, String Message, boolean randomizePaddingEnabled, String title) {
        KeypadOptions keyOption = new KeypadOptions();
        keyOption.mode = mode;
        keyOption.keyType = keyType;
        keyOption.title = viewTitle;

        keyOption.currentKeypad = mode;
        keyOption.maxLength = maxLength;
        keyOption.minLength = minLength;
        keyOption.uniqueIdMode = uniquID;
        keyOption.showAlert = isFullKey;
        keyOption.ignoreSpace = isIgnoreKey;
        keyOption.toggleMode = toggleMode;
        keyOption.emptyHint = defaultMessage;
        keyOption.toast = toastMessage;
        keyOption.messageText = Message;
        keyOption.upperFixed = m_isUpperFixMode;
        keyOption.randomize = randomizePaddingEnabled;
        keyOption.dialogTitle = title;
        init(cipher, keyOption);
    }

    /**
     * Creates a SoundPool with up to 5 streams on the music stream and loads the press sound if
     * its resource exists.
     */
    private void loadSound(Context context) {
        sound_pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        int resID = 0;
        String packageName = context.getPackageName();
        resID = resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName);
        if (resID != 0) {
            soundid = sound_pool.load(context, resID, 1);
        }
    }

    private void playBtnEffectOnlyInternalSound(KeyButton keyMap) {
        if (!keyState.playSound) {
            if (Global.debug) {
                Utils.decode("");
                Utils.decode("");
            }
        }
    }

    /**
     * Plays the loaded press sound at full volume with no loop, only when sound is enabled and a
     * sound loaded.
     */
    private void playBtnEffectOnlyResSound(KeyButton keyMap) {
        if (keyState.playSound) {
            if (Global.debug) {
                Utils.decode("");
                Utils.decode("");
            }
            if (soundid != 0) {
                sound_pool.play(soundid, 1, 1, 0, 0, 1);
            }
        }
    }

    /**
     * Removes the first CursorView found together with the view right after it, the invisible
     * spacer added by addCursorView. It returns whether a cursor was removed; getChildAt past the
     * end gives null, so a trailing cursor alone is still removed.
     */
    private boolean removeCursorView(LinearLayout keyCon) {
        int count = keyCon.getChildCount();
        for (int i = 0; i < count; i++) {
            View preView = keyCon.getChildAt(i);
            View nextView = keyCon.getChildAt(i + 1);
            if (preView instanceof CursorView) {
                // the cursor is followed by its invisible spacer image
                keyCon.removeView(preView);
                if (nextView != null) {
                    keyCon.removeView(nextView);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Disables the space key once input is full on every keypad except the number keypad, and
     * re-enables it otherwise; it does nothing before a keypad or state exists.
     */
    private void setSpaceKeyClickable() {
        if (curKeyPad == null || keyState == null) {
            return;
        }
        if (curKeyPad.keypadType != KeypadView.KEYPAD_TYPE_NUMBER
                && keyState.maxLength == keyState.inputCount) {
            View v = curKeyPad.getSpaceKey();
            if (v != null) {
                v.setClickable(false);
            }
        } else {
            View v = curKeyPad.getSpaceKey();
            if (v != null) {
                v.setClickable(true);
            }
        }
    }

    /**
     * Builds a new KeypadView for types 5 to 9 into normalKeypad at index type - 5, adds it to the
     * container and makes it current; any other type returns with nothing changed.
     */
    private void showKeypad(int keyPadType) {
        // get Popup res
        getPopupRes();
        if (keyPadType == 5) {
            normalKeypad[0] = new KeypadView(context, 5, 5,
                    keyState.inputCount, keyState.toggleMode, keyWidth, keyHeight, keySpacing, keyState.showAlert, keyState.playSound, keyState.layoutVariant, keyState.shuffleMode,
                    keyState.flipKeys, keyState.showDummy, this.m_isUpperFixMode, keyState.buttonStyle, false, false, keypadShuffle);

            normalKeypad[0].setKeypadActionListener(this);
            // Only type 5 saves its key order into keyOrderBuffers[0], the same slot the mode 4
            // path in init reads back.
            keyState.keyOrderBuffers[0] = normalKeypad[0].keyOrderBuffer;
            keypadContainer.addView(normalKeypad[0]);
        } else if (keyPadType == 6) {
            normalKeypad[1] = new KeypadView(context, 6, 5,
                    keyState.inputCount, keyState.toggleMode, keyWidth, keyHeight, keySpacing, keyState.showAlert, keyState.playSound, keyState.layoutVariant, keyState.shuffleMode,
                    keyState.flipKeys, keyState.showDummy, this.m_isUpperFixMode, keyState.buttonStyle, false, false, keypadShuffle);

            normalKeypad[1].setKeypadActionListener(this);
            keypadContainer.addView(normalKeypad[1]);
        } else if (keyPadType == 7) {

            normalKeypad[2] = new KeypadView(context, 7, 5,
                    keyState.inputCount, keyState.toggleMode, keyWidth, keyHeight, keySpacing, keyState.showAlert, keyState.playSound, keyState.layoutVariant, keyState.shuffleMode,
                    keyState.flipKeys, keyState.showDummy, this.m_isUpperFixMode, keyState.buttonStyle, false, false, keypadShuffle);

            normalKeypad[2].setKeypadActionListener(this);
            keypadContainer.addView(normalKeypad[2]);
        } else if (keyPadType == 8) {
            normalKeypad[3] = new KeypadView(context, 8, 5,
                    keyState.inputCount, keyState.toggleMode, keyWidth, keyHeight, keySpacing, keyState.showAlert, keyState.playSound, keyState.layoutVariant, keyState.shuffleMode,
                    keyState.flipKeys, keyState.showDummy, this.m_isUpperFixMode, keyState.buttonStyle, false, false, keypadShuffle);

            normalKeypad[3].setKeypadActionListener(this);
            keypadContainer.addView(normalKeypad[3]);
        } else if (keyPadType == 9) {
            normalKeypad[4] = new KeypadView(context, 9, 5,
                    keyState.inputCount, keyState.toggleMode, keyWidth, keyHeight, keySpacing, keyState.showAlert, keyState.playSound, keyState.layoutVariant, keyState.shuffleMode, keyState.flipKeys,
                    keyState.showDummy, this.m_isUpperFixMode, keyState.buttonStyle, false, false, keypadShuffle);

            normalKeypad[4].setKeypadActionListener(this);
            keypadContainer.addView(normalKeypad[4]);
        } else {
            return;
        }

        // The previous keypad stays in the container but is hidden, so only the new one is visible
        // and receives touches.
        if (curKeyPad != null) {
            curKeyPad.setVisibility(View.INVISIBLE);
        }
        curKeyPad = normalKeypad[keyPadType - 5];
        curKeyPad.setVisibility(View.VISIBLE);
        // Stored so a view rebuilt from the same KeypadOptions reopens on this keypad.
        keyState.currentKeypad = curKeyPad.keypadType;

        FetchComplete();
    }

    /**
     * Tells the user input is shorter than minLength: the default text starts with the minimum
     * length, and messageText replaces it when set.
     */
    private void showMinMessageDialog() {
        String msg = keyState.minLength
                + Utils.decode("");

        // a custom message replaces the default one
        if (keyState.messageText != null && keyState.messageText.length() > 0) {
            msg = keyState.messageText;
        }

        // With a dialog title the text goes in the message body; without one the text itself
        // becomes the title, and a different listener class handles the button.
        if (dialogTitle != null && dialogTitle.length() > 0) {
            new AlertDialog.Builder(context).setTitle(dialogTitle)
                    .setMessage(msg).setPositiveButton(Utils.decode(""), new ConfirmDialogListener(this)).show();
        } else {
            new AlertDialog.Builder(context).setTitle(msg).setPositiveButton(Utils.decode(""), new ConfirmDialogCancelListener(this)).show();
        }
    }

    /**
     * Syncs the field with the input count: the hint and a hidden Clear button at zero, no hint
     * and a visible Clear button otherwise, then the space key state.
     */
    public void FetchComplete() {
        if (keyState.inputCount == 0) {
            if (this.editText != null) {
                this.editText.setHint(keyState.emptyHint);
            }
            if (m_btnClearAll != null && showClearButton) {
                this.m_btnClearAll.setVisibility(View.INVISIBLE);
            }
        } else {
            if (this.editText != null) {
                this.editText.setHint("");
            }
            if (m_btnClearAll != null && showClearButton) {
                this.m_btnClearAll.setVisibility(View.VISIBLE);
            }
        }

        // Above maxLength the space key state is left alone; at exactly maxLength
        // setSpaceKeyClickable still runs and disables it.
        if (keyState.maxLength < keyState.inputCount) {
            return;
        }
        setSpaceKeyClickable();
    }

    /**
     * Shows a popup above the pressed key: a background button (tag 0) sized from the chosen popup
     * drawable and, except on the number keypad, an enlarged key image button (tag 1) placed
     * inside it.
     */
    public void TouchZoomDown(int superDrawableId, KeyButton keyMap) {
        int x = keyMap.centerX;
        int curKeyTop = keyMap.top;
        int column = keyMap.column;

        // popup background by keypad and key column
        Drawable drawable;
        if (curKeyPad.keypadType == KeypadView.KEYPAD_TYPE_NUMBER) {
            drawable = m_dNumberPopup;
        } else {
            // Column 0 uses the left-edge popup and column 10 the right-edge popup, so popups at
            // the screen edges do not run off screen; every other column uses the centred one.
            if (column != 0) {
                if (column == 10) {
                    drawable = m_dRightQuertyPopup;
                } else {
                    drawable = m_dMidQuertyPopup;
                }
            } else {
                drawable = m_dLeftQuertyPopup;
            }
        }

        if (this.m_containerZoom == null) {
            return;
        }
        int count = this.m_containerZoom.getChildCount();

        // popup background button has tag 0
        Button v = null;
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                View child = this.m_containerZoom.getChildAt(i);
                Integer index = (Integer) child.getTag();
                if (index != null && index == 0) {
                    v = (Button) child;
                    v.setVisibility(View.VISIBLE);
                }
            }
        }
        // A new tagged button is created only when none exists; it is added to the container below
        // only when the container was empty.
        if (v == null) {
            v = new Button(context);
            v.setTag(0);
        }
        if (drawable == null) {
            return;
        }
        v.setBackgroundDrawable(drawable);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        width = (int) (width * curKeyPad.getScaleRate());
        height = (int) (height * curKeyPad.getScaleRate());
        // Moves the popup up by 80% of its height and into window coordinates, e.g. key top 1200,
        // status bar 60 and popup height 200 give 1200 - 60 - 160 = 980.
        curKeyTop = curKeyTop - statusBarHeight - (int) (height * 0.8);
        // Left-edge popups align with the key's left side, right-edge popups with its right side,
        // and others are centred, e.g. centre 500 and width 160 give x = 420.
        if (column == 0) {
            x = keyMap.left;
        } else if (column == 10) {
            x = keyMap.right - width;
        } else {
            x = x - width / 2;
        }

        // The number keypad popup sits at the key's own left and top and shows no separate
        // enlarged image, so the method ends here.
        if (curKeyPad.keypadType == KeypadView.KEYPAD_TYPE_NUMBER) {
            int keyLeft = keyMap.left;
            param.width = width;
            param.height = height;
            int keyTop = keyMap.top;

            param.setMargins(keyLeft, keyTop - statusBarHeight, 0, 0);
            if (count == 0) {
                this.m_containerZoom.addView(v, param);
            } else {
                v.setLayoutParams(param);
            }
            return;
        }
        param.width = width;
        param.height = height;
        param.setMargins(x, curKeyTop, 0, 0);
        if (count == 0) {
            this.m_containerZoom.addView(v, param);
            count = this.m_containerZoom.getChildCount();
        } else {
            v.setLayoutParams(param);
        }

        // enlarged key image button has tag 1
        v = null;
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                View child = this.m_containerZoom.getChildAt(i);
                Integer index = (Integer) child.getTag();
                if (index != null && index == 1) {
                    v = (Button) child;
                    v.setVisibility(View.VISIBLE);
                }
            }
        }
        if (v == null) {
            v = new Button(context);
            v.setTag(1);
        }

        param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        int iWidth;
        int iHeight;

        Drawable bDrawable = resources.getDrawable(superDrawableId);
        v.setBackgroundDrawable(bDrawable);
        // The enlarged key image is 1.5 times the key drawable's size before keypad scaling, e.g.
        // 60 px becomes 90 px.
        iWidth = (int) (1.5 * bDrawable.getIntrinsicWidth());
        iHeight = (int) (1.5 * bDrawable.getIntrinsicHeight());

        iWidth = (int) (iWidth * curKeyPad.getScaleRate());
        iHeight = (int) (iHeight * curKeyPad.getScaleRate());
        param.width = iWidth;
        param.height = iHeight;
        double rate1;
        double rate2;
        double rate3;
        // Landscape and portrait use different offsets because the popup shapes sit differently on
        // the keys in each orientation.
        int conf = context.getResources().getConfiguration().orientation;
        if (conf == Configuration.ORIENTATION_LANDSCAPE) {
            rate1 = 0.7;
            rate2 = 0.3;
            rate3 = 1.1;
        } else {
            rate1 = 0.65;
            rate2 = 0.38;
            rate3 = 1.5;
        }
        int minus;
        // For edge popups the image is centred within rate1 of the popup width; otherwise it is
        // centred in the full width, e.g. width 160 and image 90 give minus 35.
        if (drawable == m_dLeftQuertyPopup || drawable == m_dRightQuertyPopup) {
            minus = (int) ((width * rate1) - iWidth) / 2;
        } else {
            minus = (width - iWidth) / 2;
        }
        // Vertical offset reuses the horizontal slack, e.g. (160 - 90) / 2 = 35, scaled by rate3,
        // so 52 px in portrait.
        int top = (width - iWidth) / 2;
        int left = x;
        // For the right-edge popup the centring offset moves into left and minus is replaced by a
        // fixed share of the popup width.
        if (drawable == m_dRightQuertyPopup) {
            left += minus;
            minus = (int) (width * rate2);
        }

        param.setMargins(left + minus, curKeyTop + (int) (top * rate3),
                0, 0);

        // A count of exactly 1 means only the background was present, the first popup for this
        // container, so the image button is added; otherwise the existing one is repositioned.
        if (count == 1) {
            this.m_containerZoom.addView(v, param);
        } else {
            v.setLayoutParams(param);
        }

    }

    /**
     * Hides every popup child instead of removing it, so TouchZoomDown can find and reuse them by
     * tag.
     */
    public void TouchZoomUp() {

        if (this.m_containerZoom == null) {
            return;
        }
        int count = this.m_containerZoom.getChildCount();

        for (int i = 0; i < count; i++) {
            View child = this.m_containerZoom.getChildAt(i);
            child.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Public completion entry: enforces minLength, clears the preview and passes the result Intent
     * to the listener's done callback.
     */
    public void completeTranskey() {
        if (keyState.minLength > 0 && keyState.inputCount < keyState.minLength) {
            this.showMinMessageDialog();
            return;
        }
        if (this.m_lastInputView != null) {
            this.m_lastInputView.setImageDrawable(null);
        }
        Intent intent = new Intent();
        this.setIntentData(intent);
        this.actionListener.done(intent);
    }

    /**
     * Finishes programmatically: isDone picks a done or cancel result, and both are held back by
     * the minLength dialog when input is too short.
     */
    public void finishTransKey(boolean isDone) {
        if (isDone == true) {
            if (keyState.minLength > 0 && keyState.inputCount < keyState.minLength) {
                this.showMinMessageDialog();
            } else {
                this.handleClose(null);
            }
        } else {
            if (keyState.minLength > 0 && keyState.inputCount < keyState.minLength) {
                this.showMinMessageDialog();
            } else {
                this.handleCancel(null);
            }
        }

        FetchComplete();
    }

    /**
     * Measures the status bar once from the decor view's visible frame; setWindow must have been
     * called first, since window is dereferenced here. A frame with a non-zero left whose top
     * exceeds 50 px is treated as having no status bar offset.
     */
    public void getStatusBarHeight() {
        if (statusBarMeasured == true) {
            return;
        }
        statusBarMeasured = true;
        Rect frame = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(frame);
        int top = frame.top;
        int left = frame.left;

        if (left == 0) {
            statusBarHeight = top;
        } else {
            if (top > 50) {
                statusBarHeight = 0;
            } else {
                statusBarHeight = top;
            }
        }
    }

    /**
     * Handles the layout buttons: Clear wipes all input state, Done checks minLength before
     * reporting, and Cancel reports at once.
     */
    @Override
    public void onClick(View v) {
        // if the action listener hasn't been set, do nothing
        if (this.actionListener == null) {
            return;
        }

        if (this.m_btnClearAll != null && v.getId() == this.m_btnClearAll.getId()) { // Clear
            if (this.m_lastInputView != null) {
                this.m_lastInputView.setImageDrawable(null);
            }
            // Clear resets views, cipherData, inputCount and dummyText together so they stay
            // consistent, and cancels any pending masking task.
            this.imageKeyContainer.removeAllViews();
            keyState.cipherData = null;
            keyState.inputCount = 0;
            keyState.dummyText = "";
            if (toast != null) {
                toast.cancel();
            }

            this.handler.removeCallbacks(this.threadTask);

            resumeCursor();
            FetchComplete();
        } else if (v.getId() == this.confirmButton.getId()) { // Done
            if (keyState.minLength > 0 && keyState.inputCount < keyState.minLength) {
                this.showMinMessageDialog();
                return;
            }
            if (this.m_lastInputView != null) {
                this.m_lastInputView.setImageDrawable(null);
            }
            Intent intent = new Intent();
            this.setIntentData(intent);
            this.actionListener.done(intent);
        } else if (v.getId() == this.cancelButton.getId()) { // Cancel
            if (this.m_lastInputView != null) {
                this.m_lastInputView.setImageDrawable(null);
            }
            Intent intent = new Intent();
            this.setIntentData(intent);
            this.actionListener.cancel(intent);
        }
    }

    /**
     * Called when a key is pressed down: it hides the previous popup, then shows a popup for the
     * key unless the key is null or input is already full.
     */
    @Override
    public void onDrawPopup(KeyButton keyMap) {
        this.getStatusBarHeight();
        TouchZoomUp();

        if (keyMap == null) {
            return;
        }
        // no popup once the maximum length is reached
        if (keyState.maxLength <= keyState.inputCount) {
            return;
        }

        int keyCode = keyMap.keyCode;

        String id = ITranskeyCommon.getKeyLabel(curKeyPad.keypadType, keyCode);
        int resId = 0;
        resId = resources.getIdentifier(id, Utils.decode(""), this.getContext().getPackageName());
        TouchZoomDown(resId, keyMap);
    }

    /**
     * Dispatches a released key: dummy keys are ignored, delete, shift, done, cancel, rearrange,
     * mode change and previous-keypad keys act on the view, and all other keys are stored as
     * characters.
     */
    @Override
    public void onKey(KeyButton keyMap) {
        int keyCode = keyMap.keyCode;

        if (keyCode == KeypadView.KEY_CODE_DUMMY) { // 빈 키
            return;
        }
        if (keyCode == KeypadView.KEY_CODE_DELETE) { // 백 스페이스
            this.handleBackspace();
        } else if (keyCode == KeypadView.KEY_CODE_SHIFT) { // Shift
            this.handleShift();
        } else {
            // Done plays the sound and returns early, so FetchComplete at the end is skipped for
            // it.
            if (keyCode == KeypadView.KEY_CODE_DONE) { // Done
                if (keyState.minLength > 0 && keyState.inputCount < keyState.minLength) {
                    this.showMinMessageDialog();
                } else {
                    this.handleClose(null);
                }
                if (Global.debug) {
                    Utils.decode("");
                    Utils.decode("");
                }
                playBtnEffectOnlyResSound(keyMap);
                return;
            }
            if (keyCode == KeypadView.KEY_CODE_CANCEL) { // Cancel
                // Cancel returns before the press sound and the field update.
                this.handleCancel(null);
                return;
            }
            if (keyCode == KeypadView.KEY_CODE_REARRANGE) {
                // Without toggleMode, rearrange rebuilds the current keypad type; with it, it
                // switches between the QWERTY and ABC families, always landing on lowercase.
                if (!keyState.toggleMode) {
                    this.showKeypad(curKeyPad.keypadType);
                } else {
                    switch (curKeyPad.keypadType) {
                        case KeypadView.KEYPAD_TYPE_QWERTY_LOWER:
                        case KeypadView.KEYPAD_TYPE_QWERTY_UPPER:
                            this.showKeypad(KeypadView.KEYPAD_TYPE_ABC_LOWER);
                            break;
                        case KeypadView.KEYPAD_TYPE_ABC_LOWER:
                        case KeypadView.KEYPAD_TYPE_ABC_UPPER:
                            this.showKeypad(KeypadView.KEYPAD_TYPE_QWERTY_LOWER);
                            break;
                    }
                }
            } else if (keyCode == KeypadView.KEY_CODE_MODE_CHANGE) {
                // The mode key opens the special keypad and remembers the current one, unless
                // showAlert is set, in which case it shows a dialog instead.
                if (!keyState.showAlert) {
                    if (curKeyPad.keypadType != KeypadView.KEYPAD_TYPE_SPECIAL) {
                        keyState.previousKeypad = curKeyPad.keypadType;
                        this.showKeypad(KeypadView.KEYPAD_TYPE_SPECIAL);
                    }
                } else {
                    // a custom alert message replaces the default one
                    String tempStr = Utils.decode("");
                    if (keyState.alertMessage != null && keyState.alertMessage.length() > 0) {
                        tempStr = keyState.alertMessage;
                    }

                    if (dialogTitle.length() > 0) {
                        new AlertDialog.Builder(context).setTitle(dialogTitle)
                                .setMessage(tempStr).setPositiveButton(Utils.decode(""), new PopupDoneListener(this)).show();
                    } else {
                        new AlertDialog.Builder(context).setTitle(tempStr).setPositiveButton(Utils.decode(""), new PopupCancelListener(this)).show();
                    }
                }
            } else if (keyCode == KeypadView.KEY_CODE_PREVIOUS_KEYPAD) {
                // back to the keypad shown before
                if (!keyState.showAlert) {
                    // A previousKeypad of 0 means none was recorded, so keypad type 5 is used.
                    if (keyState.previousKeypad == 0) {
                        keyState.previousKeypad = 5;
                    }
                    this.showKeypad(keyState.previousKeypad);
                }
            } else {
                // With ignoreSpace set, space presses are dropped before storing, sound and field
                // update.
                if (keyState.ignoreSpace && keyCode == KeypadView.KEY_CODE_SPACE) {
                    return;
                }
                this.handleCharacter(keyMap);
            }
        }

        if (Global.debug) {
            Utils.decode("");
            Utils.decode("");
        }
        playBtnEffectOnlyResSound(keyMap);

        FetchComplete();
    }

    /**
     * Restores the preview image for a saved image name; a null name is ignored.
     */
    public void reloadLastInput(String inputName) {

        if (inputName == null) {
            return;
        }
        lastInputName = inputName;

        int resID = resources.getIdentifier(new StringBuilder().insert(0, imagePrefix).append(lastInputName).toString(), Utils.decode(""), context.getPackageName());
        if (lastInputName != null) {
            Drawable drawable = resources.getDrawable(resID);
            m_lastInputView.setImageDrawable(drawable);
        }
    }

    /**
     * Adds the cursor pair only when the cursor option is on; callers remove any existing cursor
     * first so only one pair exists.
     */
    public void resumeCursor() {
        // add cursor
        if (keyState.useCursor) {
            addCursorView(imageKeyContainer);
        }
    }

    /**
     * Builds the preview image prefix from the given prefix plus a fixed suffix; null or empty
     * resets it so previews use the plain key image names.
     */
    public void setCustumNaviImagePrefix(String prefix) {
        if (prefix != null && prefix.length() != 0) {
            this.imagePrefix = new StringBuilder().insert(0, prefix).append(Utils.decode("")).toString();
        } else {
            this.imagePrefix = "";
        }
    }

    /**
     * Sets the text of an info TextView from the layout, doing nothing when the layout lacks it.
     */
    public void setInfoMessage(String message) {
        int resID = 0;
        String packageName = context.getPackageName();
        resID = resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName);

        TextView infoText = this.findViewById(resID);
        if (infoText != null) {
            infoText.setText(message);
        }
    }

    /**
     * Fills the result Intent. With input it adds the hex cipher data, a keyed digest of it, a
     * version padded to maxLength with random encrypted empty blocks and its digest, a masked
     * text, the secure key, the input count and a combined string. Without input it adds empty
     * values and count 0. In both cases it adds the unique ID and its digest when uniqueIdMode is
     * 1.
     */
    public void setIntentData(Intent intent) {
        if (this.toast != null) {
            this.toast.cancel();
        }

        if (keyState.dummyText.length() > 0) {
            String dummyValue = TransKeyCipher.asHexString(keyState.cipherData);
            intent.putExtra("", dummyValue);

            byte[] secureKey = cipher.getSecureKey();
            // The digest uses CipherUtil.encrypt over the lowercased hex with the cipher's secure
            // key, and is placed in front of the hex data.
            String hmacValue = TransKeyCipher.asHexString(CipherUtil.encrypt(dummyValue.toLowerCase(), secureKey, 16));

            intent.putExtra("", new StringBuilder().insert(0, hmacValue).append(dummyValue).toString());
            if (keyState.inputCount > 0) {
                // Padding is added only when some input exists and the count is below maxLength.
                if (keyState.inputCount < keyState.maxLength) {

                    // pad the data up to the maximum length with empty blocks
                    int rest = keyState.maxLength - keyState.inputCount;
                    for (int i = 0; i < rest; i++) {
                        byte[] paddingBlock = new byte[16];
                        // Zero type and code bytes mark a padding block, unlike real blocks, which
                        // store values plus 1.
                        paddingBlock[0] = (byte) 0;
                        paddingBlock[1] = (byte) 0;
                        try {
                            SecureRandom rnd = SecureRandom.getInstance(Utils.decode(""));
                            byte[] randomData = new byte[14];
                            rnd.nextBytes(randomData);
                            System.arraycopy(randomData, 0, paddingBlock, 2, 14);
                        } catch (NoSuchAlgorithmException e) {
                            SecureRandom rand = new SecureRandom();
                            byte[] randomData = new byte[14];
                            rand.nextBytes(randomData);
                            System.arraycopy(randomData, 0, paddingBlock, 2, 14);
                            e.printStackTrace();
                        }

                        String padding = Utils.byteArrayToHex(cipher.encryptData(paddingBlock, 16));
                        // hex string
                        dummyValue += padding;
                    }
                }
            }
            // The second digest covers the padded string, so each string sent has its own matching
            // digest.
            String hashStr = TransKeyCipher.asHexString(CipherUtil.encrypt(dummyValue.toLowerCase(), secureKey, 16));
            intent.putExtra("", new StringBuilder().insert(0, hashStr).append(dummyValue).toString());
            StringBuffer clear = new StringBuffer();
            // The masked text has one unit per placeholder character, so its length equals the
            // number of inputs.
            for (int i = 0; i < keyState.dummyText.length(); i++) {
                clear.append(Utils.decode(""));
            }
            intent.putExtra("",
                    clear.length() != 0 ? clear.toString() : "");
            intent.putExtra("", cipher.getSecureKey());
            intent.putExtra("", keyState.inputCount);
            intent.putExtra(
                    "",
                    new StringBuilder()
                            .insert(0, Utils.decode(""))
                            .append(TransKeyCipher.asHexString(cipher.getSecureKey()))
                            .append(TransKeyCipher.asHexString(keyState.cipherData))
                            .toString());

            if (keyState.uniqueIdMode == 1) {
                String uniqueID = this.GetUniqueID();
                String uniqueHmacValue = TransKeyCipher.asHexString(CipherUtil.encrypt(uniqueID.toLowerCase(), secureKey, 16));
                String uniqueHmac = new StringBuilder().insert(0, uniqueHmacValue).append(uniqueID).toString();
                intent.putExtra("", uniqueID);
                intent.putExtra("", uniqueHmac);
            }

        } else {
            intent.putExtra("", "");
            intent.putExtra("", cipher.getSecureKey());
            intent.putExtra("", "");
            intent.putExtra("", 0);
            intent.putExtra("", "");
            intent.putExtra("", "");
            if (keyState.uniqueIdMode == 1) {
                byte[] secureKey = cipher.getSecureKey();
                String uniqueID = this.GetUniqueID();
                String uniqueHmacValue = TransKeyCipher.asHexString(CipherUtil.encrypt(uniqueID.toLowerCase(), secureKey, 16));
                String uniqueHmac = new StringBuilder().insert(0, uniqueHmacValue).append(uniqueID).toString();
                intent.putExtra("", uniqueID);
                intent.putExtra("", uniqueHmac);
            }
        }
    }

    public void setNoticeMessage(String message) {
        int resID = 0;
        String packageName = this.context.getPackageName();
        resID = resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName);

        TextView infoText = this.findViewById(resID);
        if (infoText != null) {
            infoText.setText(message);
        }
    }

    /**
     * Full form: copies every option into a new KeypadOptions. The upperFixed argument sets
     * keyOption.autoShift, while keyOption.upperFixed takes the current m_isUpperFixMode, which is
     * false at construction.
     */
    private void init(TransKeyCipher cipher, int mode, int keyType, String viewTitle, int maxLength, int minLength, int uniquID, boolean isFullKey, boolean isIgnoreKey, boolean toggleMode,
                      String defaultMessage, String toastMessage, String Message, int keyWidth, int keyHeight, int keySpacing, int imageScaleDown, boolean useCursor, String alertMessage, int editTextSize,
                      boolean playSound, int layoutVariant, int shuffleMode, boolean flipKeys, boolean showDummy, boolean upperFixed, int buttonStyle, boolean showClearButton, boolean shuffleKeys,
                      boolean randomizePadding, String title) {
        KeypadOptions keyOption = new KeypadOptions();
        keyOption.mode = mode;
        keyOption.keyType = keyType;
        keyOption.title = viewTitle;

        keyOption.currentKeypad = mode;

        keyOption.maxLength = maxLength;
        keyOption.minLength = minLength;
        keyOption.uniqueIdMode = uniquID;
        keyOption.showAlert = isFullKey;
        keyOption.ignoreSpace = isIgnoreKey;
        keyOption.toggleMode = toggleMode;
        keyOption.emptyHint = defaultMessage;
        keyOption.toast = toastMessage;
        keyOption.messageText = Message;

        keyOption.keyWidthDp = keyWidth;
        keyOption.keyHeightDp = keyHeight;
        keyOption.keySpacingDp = keySpacing;

        keyOption.imageScaleDown = imageScaleDown;
        keyOption.useCursor = useCursor;
        keyOption.alertMessage = alertMessage;
        keyOption.editTextSize = editTextSize;
        keyOption.playSound = playSound;
        keyOption.layoutVariant = layoutVariant;
        keyOption.shuffleMode = shuffleMode;
        keyOption.flipKeys = flipKeys;
        keyOption.showDummy = showDummy;
        keyOption.autoShift = upperFixed;
        keyOption.buttonStyle = buttonStyle;
        keyOption.showClearButton = showClearButton;
        keyOption.upperFixed = m_isUpperFixMode;
        keyOption.shuffleKeys = shuffleKeys;
        keyOption.randomize = randomizePadding;
        keyOption.dialogTitle = title;
        init(cipher, keyOption);
    }

    /**
     * Full constructor: sets key sizes, scale, cursor, sound, layout, shuffle and padding options
     * before the keypad is built.
     */
    public TransKeyView(Context context, TransKeyCipher cipher, int mode, int keyType, String viewTitle, int maxLength, int minLength, int uniquID, boolean isFullKey, boolean isIgnoreKey, boolean toggleMode,
                        String defaultMessage, String toastMessage, String Message, int keyWidth, int keyHeight, int keySpacing, int imageScaleDown, boolean useCursor, String alertMessage, int editTextSize,
                        boolean playSound, int layoutVariant, int shuffleMode, boolean flipKeys, boolean showDummy, boolean upperFixed, int buttonStyle, boolean showClearButton, boolean shuffleKeys,
                        boolean randomizePadding, String title) {
        super(context);
        threadTask = new BackspaceTask(this);
        init(cipher, mode, keyType, viewTitle, maxLength, minLength, uniquID, isFullKey, isIgnoreKey, toggleMode, defaultMessage, toastMessage, Message, keyWidth, keyHeight, keySpacing, imageScaleDown,
                useCursor, alertMessage, editTextSize, playSound, layoutVariant, shuffleMode, flipKeys, showDummy, upperFixed, buttonStyle, showClearButton, shuffleKeys, randomizePadding, title);
    }

    /**
     * Rebuilds a view from existing KeypadOptions through the isFirst setup, so stored input,
     * shift lock and the current keypad carry over.
     */
    TransKeyView(Context context, TransKeyCipher cipher, KeypadOptions keyOption) {
        super(context);
        threadTask = new BackspaceTask(this);
        init(cipher, keyOption, true);
    }

    /**
     * Main setup in a fixed order: state and resources, background and layout inflation, pixel
     * sizes, the keypad, title and buttons, the input field views, a redraw of stored input,
     * cursor, field state and sound. The keypad and field views must exist before stored input is
     * drawn.
     */
    private void init(TransKeyCipher cipher, KeypadOptions keyOption) {
        keyState = keyOption;
        this.cipher = cipher;
        context = this.getContext();
        resources = this.getResources();
        String packageName = context.getPackageName();
        int resID = resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName);
        if (resID > 0) {
            this.setBackgroundResource(resID);
        }
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Utils.decode(""));
        CryptoStrings cryptoStrings = new CryptoStrings();
        cryptoStrings.init(context);
        boolean useAltLayout = cryptoStrings.useAltLayout();

        // CryptoStrings decides which of two layouts is inflated; the later findViewById lookups
        // expect the chosen layout to contain the same view names.
        if (useAltLayout) {
            resID = resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName);
        } else {
            resID = resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName);
        }
        this.addView(layoutInflater.inflate(resID, null));

        showClearButton = keyOption.showClearButton;
        m_iScale = getContext().getResources().getDisplayMetrics().scaledDensity;
        keyWidth = (int) (keyState.keyWidthDp * m_iScale);
        keyHeight = (int) (keyState.keyHeightDp * m_iScale);
        keySpacing = (int) (keyState.keySpacingDp * m_iScale);
        keypadShuffle = keyOption.shuffleKeys;
        randomizePadding = keyOption.randomize;
        this.keypadContainer = this.findViewById(resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName));
        this.normalKeypad = new KeypadView[5];

        dialogTitle = keyOption.dialogTitle;

        // Mode 4 builds its own keypad. If keyOrderBuffers[0] is filled it uses the KeypadView
        // constructor that takes that buffer, then stores the new keypad's buffer back so the next
        // build can pass it again.
        if (keyState.mode == 4) {
            getPopupRes();
            if (keyState.keyOrderBuffers[0] == null) {
                this.curKeyPad = new KeypadView(context,
                        4,
                        2, keyState.inputCount,
                        keyState.toggleMode, keyState.playSound, keyState.layoutVariant, keyState.keyHeightDp, keyState.keySpacingDp, keyState.flipKeys, keyState.showDummy,
                        keyState.buttonStyle, this.m_isUpperFixMode, false,
                        false, keypadShuffle);
            } else {
                this.curKeyPad = new KeypadView(context,
                        4,
                        2,
                        keyState.keyOrderBuffers[0],
                        keyState.inputCount, keyState.toggleMode,
                        keyState.playSound, keyState.layoutVariant, keyState.flipKeys, keyState.showDummy, keyState.buttonStyle, this.m_isUpperFixMode,
                        false, false, keypadShuffle);
            }

            this.curKeyPad.setKeypadActionListener(this);
            keyState.keyOrderBuffers[0] = this.curKeyPad.keyOrderBuffer;
            this.keypadContainer.addView(this.curKeyPad);
        } else {
            // Every other mode starts on keypad type currentKeypad, which must be 5 to 9 for
            // showKeypad to create anything.
            this.showKeypad(keyState.currentKeypad);
        }

        TextView titleView = this.findViewById(resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName));
        titleView.setText(keyState.title);

        resID = resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName);
        if (resID != 0) {
            this.confirmButton = this.findViewById(resID);

            String id = Utils.decode("");
            // Button styles 1 to 7 add a suffix to the confirm image name; any other style uses
            // the base name.
            switch (keyState.buttonStyle) {
                case 1:
                    id += Utils.decode("");
                    break;
                case 2:
                    id += Utils.decode("");
                    break;
                case 3:
                    id += Utils.decode("");
                    break;
                case 4:
                    id += Utils.decode("");
                    break;
                case 5:
                    id += Utils.decode("");
                    break;
                case 6:
                    id += Utils.decode("");
                    break;
                case 7:
                    id += Utils.decode("");
                    break;
            }
            int _resID = resources.getIdentifier(id, Utils.decode(""), packageName);

            // Listeners are attached only when the button exists in the inflated layout.
            if (this.confirmButton != null) {
                this.confirmButton.setBackgroundResource(_resID);
                this.confirmButton.setOnClickListener(this);
            }
        }

        resID = resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName);
        if (resID != 0) {
            this.cancelButton = this.findViewById(resID);
            String id = Utils.decode("");

            switch (keyState.buttonStyle) {
                case 1:
                    id += Utils.decode("");
                    break;
                case 2:
                    id += Utils.decode("");
                    break;
                case 3:
                    id += Utils.decode("");
                    break;
                case 4:
                    id += Utils.decode("");
                    break;
                case 5:
                    id += Utils.decode("");
                    break;
                case 6:
                    id += Utils.decode("");
                    break;
                case 7:
                    id += Utils.decode("");
                    break;
            }
            int _resID = resources.getIdentifier(id, Utils.decode(""), packageName);
            if (this.cancelButton != null) {
                this.cancelButton.setBackgroundResource(_resID);
                this.cancelButton.setOnClickListener(this);
            }
        }

        resID = resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName);
        this.m_btnClearAll = this.findViewById(resID);
        // The Clear button is wired only when showClearButton is on; otherwise it is removed from
        // layout with GONE.
        if (resID != 0) {
            if (showClearButton) {
                this.m_btnClearAll.setOnClickListener(this);
            } else {
                this.m_btnClearAll.setVisibility(GONE); //gone
            }
        }

        this.editText = this.findViewById(resources.getIdentifier(Utils.decode(""),
                Utils.decode(""), packageName));
        // Only a positive size overrides the layout's text size, in scaled pixels.
        if (keyState.editTextSize > 0) {
            this.editText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    keyState.editTextSize);
        }
        this.m_lastInputView = this.findViewById(resources.getIdentifier(Utils.decode(""),
                Utils.decode(""), packageName));

        this.imageKeyContainer = findViewById(resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName));
        this.keyscrollView = this.findViewById(resources.getIdentifier(Utils.decode(""),
                Utils.decode(""),
                packageName));

        // Without the Clear button the scroll view gets 8 dp margins on both sides in place of the
        // button's space.
        if (!showClearButton) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.keyscrollView.getLayoutParams();
            int margin = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 8,
                    getResources().getDisplayMetrics());
            params.setMargins(margin, 0, margin, 0);
        }

        //dummy
        if (keyState.dummyText.length() > 0) {
            // Stored input is redrawn as text views for key type 4 and as images otherwise.
            if (keyState.keyType == 4) {
                displayText();
            } else {
                DisplayImage();
            }
        }

        // Removing and re-adding leaves exactly one cursor pair at the end after the redraw.
        removeCursorView(imageKeyContainer);
        resumeCursor();

        FetchComplete();

        // Sound is loaded only when enabled, so soundid stays 0 and nothing plays otherwise.
        if (keyState.playSound) {
            loadSound(context);
        }
    }

    /**
     * Setup used when rebuilding from saved options: like the other init, but it restores the
     * shift lock from keyState.upperFixed, redraws key types 0, 2, 3 and 4 as images and others as
     * text, and clears the preview at the end.
     */
    private void init(TransKeyCipher cipher, KeypadOptions keyOption, boolean isFirst) {
        keyState = keyOption;
        this.cipher = cipher;
        context = this.getContext();
        resources = this.getResources();
        String packageName = context.getPackageName();
        int resID = resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName);
        if (resID > 0) {
            this.setBackgroundResource(resID);
        }
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Utils.decode(""));
        CryptoStrings cryptoStrings = new CryptoStrings();
        cryptoStrings.init(context);
        boolean useAltLayout = cryptoStrings.useAltLayout();

        if (useAltLayout) {
            resID = resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName);
        } else {
            resID = resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName);
        }

        this.addView(layoutInflater.inflate(resID, null));

        m_iScale = getContext().getResources().getDisplayMetrics().scaledDensity;
        keyWidth = (int) (keyState.keyWidthDp * m_iScale);
        keyHeight = (int) (keyState.keyHeightDp * m_iScale);
        keySpacing = (int) (keyState.keySpacingDp * m_iScale);
        showClearButton = keyState.showClearButton;
        keypadShuffle = keyOption.shuffleKeys;
        randomizePadding = keyOption.randomize;

        this.keypadContainer = this.findViewById(resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName));
        this.normalKeypad = new KeypadView[5];
        // The shift lock is restored before any keypad is built, because each KeypadView receives
        // it.
        m_isUpperFixMode = keyState.upperFixed;
        dialogTitle = keyOption.dialogTitle;
        if (keyState.mode == 4) {
            getPopupRes();
            // The only caller passes true, so mode 4 builds a keypad without the saved key order
            // here.
            if (isFirst) {

                this.curKeyPad = new KeypadView(context,
                        4,
                        2, keyState.inputCount,
                        keyState.toggleMode, keyState.playSound, keyState.layoutVariant, keyState.keyHeightDp, keyState.keySpacingDp, keyState.flipKeys, keyState.showDummy,
                        keyState.buttonStyle, keyState.upperFixed,
                        false, false, keyOption.shuffleKeys);
            } else {

                this.curKeyPad = new KeypadView(context,
                        4,
                        2,
                        keyState.keyOrderBuffers[0],
                        keyState.inputCount, keyState.toggleMode,
                        keyState.playSound, keyState.layoutVariant, keyState.flipKeys, keyState.showDummy, keyState.buttonStyle, keyState.upperFixed,
                        false, false, keyOption.shuffleKeys);
            }

            this.curKeyPad.setKeypadActionListener(this);
            keyState.keyOrderBuffers[0] = this.curKeyPad.keyOrderBuffer;
            this.keypadContainer.addView(this.curKeyPad);
        } else {

            this.showKeypad(keyState.currentKeypad);
        }

        TextView titleView = this.findViewById(resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName));
        titleView.setText(keyState.title);

        resID = resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName);
        if (resID != 0) {
            this.confirmButton = this.findViewById(resID);

            String id = Utils.decode("");
            switch (keyState.buttonStyle) {
                case 1:
                    id += Utils.decode("");
                    break;
                case 2:
                    id += Utils.decode("");
                    break;
                case 3:
                    id += Utils.decode("");
                    break;
                case 4:
                    id += Utils.decode("");
                    break;
                case 5:
                    id += Utils.decode("");
                    break;
                case 6:
                    id += Utils.decode("");
                    break;
                case 7:
                    id += Utils.decode("");
                    break;
            }

            resID = resources.getIdentifier(id, Utils.decode(""), packageName);
            this.confirmButton.setBackgroundResource(resID);
        }
        // The click listener is set outside the resource check, so the layout must contain the
        // confirm button.
        this.confirmButton.setOnClickListener(this);

        String id = Utils.decode("");
        switch (keyState.buttonStyle) {
            case 1:
                id += Utils.decode("");
                break;
        }

        int _resID = resources.getIdentifier(id, Utils.decode(""), packageName);
        ImageView dImg = this.findViewById(resID);
        if (dImg != null) {
            dImg.setBackgroundResource(_resID);
        }

        resID = resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName);
        if (resID != 0) {
            this.cancelButton = this.findViewById(resID);
            id = Utils.decode("");

            switch (keyState.buttonStyle) {
                case 1:
                    id += Utils.decode("");
                    break;
                case 2:
                    id += Utils.decode("");
                    break;
                case 3:
                    id += Utils.decode("");
                    break;
                case 4:
                    id += Utils.decode("");
                    break;
                case 5:
                    id += Utils.decode("");
                    break;
                case 6:
                    id += Utils.decode("");
                    break;
                case 7:
                    id += Utils.decode("");
                    break;
            }

            int resIDCancel = resources.getIdentifier(id, Utils.decode(""), packageName);
            this.cancelButton.setBackgroundResource(resIDCancel);
            this.cancelButton.setOnClickListener(this);
        }

        resID = resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName);
        this.m_btnClearAll = this.findViewById(resID);
        // Same rule as the other setup: Clear is wired when shown and set to GONE when hidden.
        if (resID != 0) {
            if (showClearButton) {
                this.m_btnClearAll.setOnClickListener(this);
            } else {
                this.m_btnClearAll.setVisibility(GONE); //gone
            }
        }

        this.editText = this.findViewById(resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName));
        if (keyState.editTextSize > 0) {
            this.editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, keyState.editTextSize);
        }
        this.m_lastInputView = this.findViewById(resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName));

        this.imageKeyContainer = findViewById(resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName));
        this.keyscrollView = this.findViewById(resources.getIdentifier(Utils.decode(""), Utils.decode(""), packageName));

        // Without the Clear button the scroll view takes 8 dp side margins.
        if (!showClearButton) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.keyscrollView.getLayoutParams();

            int margin = (int)
                    TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 8,
                            getResources().getDisplayMetrics());

            params.setMargins(margin, 0, margin, 0);
        }

        //dummy
        if (keyState.dummyText.length() > 0) {
            // Key types 0, 2, 3 and 4 are redrawn as images, others as text.
            if (keyState.keyType == 0 ||
                    keyState.keyType == 2 ||
                    keyState.keyType == 3 ||
                    keyState.keyType == 4) {
                DisplayImage();
            } else {
                displayText();
            }
        }

        removeCursorView(imageKeyContainer);
        resumeCursor();

        FetchComplete();

        if (keyState.playSound) {
            loadSound(context);
        }


        // Clears the preview so a rebuilt view does not show the last key image left from before.
        if (m_lastInputView != null) {
            m_lastInputView.setImageDrawable(null);
        }
    }

    /**
     * Factory for rebuilding from saved options; the argument must be a KeypadOptions, or the cast
     * throws ClassCastException.
     */
    public static TransKeyView copyFromData(Context context, TransKeyCipher cipher, Serializable keyOption) {

        TransKeyView ret = new TransKeyView(context, cipher, (KeypadOptions) keyOption);
        return ret;
    }

    /**
     * Scrolls the input row to its right end so the newest entry and cursor stay visible after a
     * deletion.
     */
    final void setScroll() {
        // 스크롤
        keyscrollView.fullScroll(View.FOCUS_RIGHT);
    }

    /**
     * Device-based ID from ITranskeyCommon.getDeviceHash, added to the result Intent when
     * uniqueIdMode is 1.
     */
    public String GetUniqueID() {
        return ITranskeyCommon.getDeviceHash(context);
    }

    /**
     * Number of stored inputs, which equals the number of 16-byte blocks in cipherData.
     */
    public int getInputLength() {
        return keyState.inputCount;
    }

    /**
     * Until a listener is set, onClick ignores clicks and handleClose and handleCancel send
     * nothing.
     */
    public void setTransKeyListener(ITransKeyActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Must be set before the first key press, since getStatusBarHeight reads the decor view from
     * this window.
     */
    public void setWindow(Window window) {
        this.window = window;
    }
}
