/*
 * Runs an on-screen secure keypad for an Activity. Setup goes through an init overload, which
 * stores the views and reads every option and the cipher key from an Intent in readIntentOptions;
 * showKeypad comes after that. KeypadView reports key presses back through onKey and onDrawPopup.
 * Each accepted key becomes a 16-byte block that TransKeyCipher encrypts and appends to
 * options.cipherData, while the input row shows only key images, mask images or mask text, and
 * options.keypadText gets one random character. On done or cancel the keypad slides out, and
 * putCipherExtras packs the cipher data and its variants into an Intent for
 * ITransKeyActionListener. State shared by the methods: options, keypadView, scaleRate (refreshed
 * on every keypad build) and a delayed hide task on handler.
 */
package com.quarira.transkey;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quarira.transkey.crypto.Pbkdf2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

/**
 * Acts both as the clear button's click listener (onClick) and as the listener that each
 * KeypadView it builds reports to (onKey, onDrawPopup).
 */
public class TransKeyCtrl implements View.OnClickListener, IKeypadActionListener {
	/**
	 * rebuildInputMarks joins these with an index to form drawable names: slot 0 for lowercase
	 * letters, slot 1 for uppercase, slot 2 for digits and for symbol columns 10 to 20, and slot 3
	 * for the other symbols.
	 */
	static String[] labelPrefixes = {
			KeypadOptions.decode(""),
			Utils.decode(""),
			KeypadOptions.decode(""),
			Utils.decode(""),
			KeypadOptions.decode("") };
	
	private static final String TAG = "TransKeyCtrl";
	/**
	 * Drawable used for a masked character, for the mask that replaces a shown key image, and for
	 * the invisible spacer next to the cursor.
	 */
	static String passwordResName = "transkey_input_password";
	private Context context;
	private FrameLayout keypadContainer;
	private EditText inputField;
	private HorizontalScrollView scrollView;
	private LinearLayout inputLayout;
	private TransKeyCipher cipher;
	private KeypadOptions options = null;
	private KeypadView keypadView;
	/**
	 * Runs hideRunnable on the UI thread. Every new character, deletion and clear removes the
	 * pending run first, so at most one run is queued.
	 */
	private Handler handler = new Handler();
	/**
	 * Posted hideTimerDelay seconds after a character is shown. A new key, a deletion or a clear
	 * cancels it.
	 */
	private Runnable hideRunnable = new HideKeypadTask(this);
	/**
	 * Goes up by one on each accepted character and each clear, and down by one on each deletion.
	 * It only moves while transKeyListenerEx is set.
	 */
	private int currentIdx = 0;
	ITransKeyActionListener transKeyListener;
	ITransKeyActionListenerEx transKeyListenerEx;
	/**
	 * Top of the window's visible frame, in pixels. It is measured once by updateVisibleTop and
	 * subtracted from preview positions.
	 */
	int visibleTop = 0;			// 상태바 높이
	boolean visibleTopMeasured = false;
	private ImageView navImageView;
	String navImagePrefix = "";
	String currentImageName = "";
	/**
	 * In seconds. It is multiplied by 1000 when the hide task is posted, so the default of 2 gives
	 * 2000 ms.
	 */
	int hideTimerDelay = 2;
	/**
	 * Set by the rearrange key and passed to the next KeypadView. Every non-number keypad build
	 * resets it to false.
	 */
	boolean rearrangeFlag = false;
	int currentKeypadType;
	int keypadMargin = 0;
	int keypadTopMargin = 0;
	int keypadHighestTopMargin = 0;
	int pendingCount = 0;
	boolean talkBackEnabled = false; 		// TalkBack
	boolean supportSpeakPassword = false; 	// 패스워드 음성화
	boolean useClearButton = true; 			// 지우기 버튼
	Resources resources;			    	// android app Resources 개체 저장
	Window window = null; 					// 상태바 Window
	Toast toast = null;
	RelativeLayout keypadLayout = null;
	ImageButton clearButton = null;
	boolean shiftToggled = false;
	/**
	 * Copied from each new KeypadView and used to scale every image size. It stays 0 until the
	 * first keypad is built.
	 */
	float scaleRate = 0;
	boolean preventCapture = false; 		// 키보드 보안 적용
	boolean useKeypadAnimation = false; 	// 키보드 애니매이션 적용
	boolean rearrangeKeypad = true; 		// 키보드 배열 셔플
	boolean suppressAnimation = false; 		// 키패드 올라오는 애니매이션을 제거
	boolean numpadUseCancel = false; 		// 숫자패드 취소 버튼 사용
	/**
	 * Secret read from the Intent. When cryptType is 1 and this is present, readIntentOptions runs
	 * it through PBKDF2 to get the cipher key.
	 */
	byte[] cipherBytes = null;
	String alertTitle = ""; 		// AlertDialog에 사용 할 Title String
	boolean sameKeyEncrypt = true; 			// 같은 키입력 적용
	/**
	 * Added to the preview popup's top margin. For the number keypad, any nonzero value stops the
	 * preview from being drawn at all.
	 */
	private int heightOnKeypress = 0; 		//키패드 호출 후 뷰 위치 조정을 위해 사용할 y좌표 값
	private float scaledDensity;
	private Drawable popupDrawable;
	private Drawable keyDrawable;
	private Drawable specialKeyDrawable;
	private Drawable enterKeyDrawable;

	/**
	 * The context is cast to Activity here and in the id-based init overloads, so it must be an
	 * Activity. blank is a final field, so it must be assigned here, before any init call reads
	 * it.
	 */
	public TransKeyCtrl(Context context) {
		blank = "";
		this.context = context;
		resources = context.getResources();
		window = ((Activity)this.context).getWindow();
		this.scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	}

	/**
	 * Used as the hint while input is present, and as the value of the cipher extras when nothing
	 * was typed. The view-taking init below fills in the view fields before readIntentOptions
	 * runs, because that method uses inputField, scrollView and clearButton.
	 */
	private final String blank;
	public void init(Intent intent, FrameLayout frameLayout, EditText editText, HorizontalScrollView scrollView, LinearLayout linearLayout, ImageButton imageButton, RelativeLayout relativeLayout) {
		this.keypadContainer = frameLayout;
		this.inputField = editText;
		this.inputLayout = linearLayout;
		this.inputLayout.setContentDescription(Utils.decode(""));
		this.scrollView = scrollView;
		this.scrollView.setContentDescription(KeypadOptions.decode(""));
		this.keypadLayout = relativeLayout;
		this.clearButton = imageButton;

		// Must come after the view fields are set, and before the FLAG_SECURE check, because it is
		// what sets preventCapture.
		readIntentOptions(intent);

		// 스크린 캡쳐방지
		if (preventCapture) {
			((Activity)context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
			WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	/**
	 * Same as the overload above, and also stores navImageView, which then shows an image for each
	 * entered key.
	 */
	public void init(Intent intent, FrameLayout frameLayout, EditText editText,
			HorizontalScrollView scrollView, LinearLayout linearLayout,
			ImageButton imageButton, RelativeLayout relativeLayout, ImageView imageView) {
		this.keypadContainer = frameLayout;
		this.inputField = editText;
		this.inputLayout = linearLayout;
		this.inputLayout.setContentDescription(KeypadOptions.decode(""));
		this.scrollView = scrollView;
		this.scrollView.setContentDescription(Utils.decode(""));
		this.keypadLayout = relativeLayout;
		this.clearButton = imageButton;
		this.navImageView = imageView;

		readIntentOptions(intent);

		// 스크린 캡쳐방지
		if(preventCapture){
			((Activity)context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
			WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	/**
	 * Looks up each view by id in the Activity's current content. The ids must exist there,
	 * because the content descriptions are set at once on the views found.
	 */
	public void init(Intent intent, int frameLayout, int editText, int scrollView, int linearLayout, int imageButton, int relativeLayout) {
		this.keypadContainer = ((Activity)this.context).findViewById(frameLayout);
		this.inputField = ((Activity)this.context).findViewById(editText);
		this.inputLayout = ((Activity)this.context).findViewById(linearLayout);
		this.inputLayout.setContentDescription(KeypadOptions.decode(""));
		this.scrollView = ((Activity)this.context).findViewById(scrollView);
		this.scrollView.setContentDescription(Utils.decode(""));
		this.keypadLayout = ((Activity)this.context).findViewById(relativeLayout);
		this.clearButton = ((Activity)this.context).findViewById(imageButton);

		readIntentOptions(intent);

		// 스크린 캡쳐방지
		if(preventCapture){
			((Activity)context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
			WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	/**
	 * Id-based form that also looks up the navigation image view.
	 */
	public void init(Intent intent, int frameLayout, int editText, int scrollView, int linearLayout,
	int imageButton, int relativeLayout, int imageView) {
		this.keypadContainer = ((Activity)this.context).findViewById(frameLayout);
		this.inputField = ((Activity)this.context).findViewById(editText);
		this.inputLayout = ((Activity)this.context).findViewById(linearLayout);
		this.inputLayout.setContentDescription(KeypadOptions.decode(""));
		this.scrollView = ((Activity)this.context).findViewById(scrollView);
		this.scrollView.setContentDescription(Utils.decode(""));
		this.keypadLayout = ((Activity)this.context).findViewById(relativeLayout);
		this.clearButton = ((Activity)this.context).findViewById(imageButton);
		this.navImageView = ((Activity)this.context).findViewById(imageView);

		readIntentOptions(intent);

		// 스크린 캡쳐방지
		if(preventCapture){
			((Activity)context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
			WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	/**
	 * Recursively recycles the current keypad view and requests a GC. The keypad is not removed
	 * from its container here.
	 */
	public void clearKeypad() { recycleView(this.keypadView); }

	/**
	 * Reports completion through transKeyListener, the same way the done key does, but without the
	 * minimum-length check.
	 */
	public void done() {
		finishWithError(null);
	}

	public int getCurrentIdx() { return this.currentIdx; }

	/**
	 * Needs a keypad to have been built by showKeypad first.
	 */
	public int getCurrentKeypadHeight() { return this.keypadView.keypadLayout.getHeight(); }

	/**
	 * Returns null when nothing was typed. Otherwise it returns the hex of all stored blocks, one
	 * 16-byte block per key. For example, 3 keys give 48 bytes, or 96 hex characters.
	 */
	public String getCipherData() {
		String dataHex = null;
		if (this.options.keypadText.length() > 0) {
			dataHex = TransKeyCipher.asHexString(this.options.cipherData);
		}
		return dataHex;
	}

	/**
	 * Builds a hex string: CipherUtil.encrypt of the lowercase cipher hex under the current secure
	 * key, followed by the cipher hex itself. This is the same value that putCipherExtras stores
	 * as mTK_cipherDataEx.
	 */
	public String getCipherDataEx() {
		StringBuffer dataHex = null;
		if (this.options.keypadText.length() > 0) {

			// 기존데이터 + padding
			String cipherHex = TransKeyCipher.asHexString(this.options.cipherData);
			byte[] key = this.cipher.getSecureKey();
			// The encrypted prefix is computed over the lowercased hex text, not over the raw
			// bytes.
			String encryptedHex = TransKeyCipher.asHexString(CipherUtil.encrypt(cipherHex.toLowerCase(), key, 16));
			dataHex = new StringBuffer();
			dataHex.append(encryptedHex);
			dataHex.append(cipherHex);
		}
		if (dataHex != null) {
			return dataHex.toString();
		}

		return null;
	}

	/**
	 * 비밀번호 입력길이 유출위험 방지를 위한 가변패딩 사용
	 */
	public String getCipherDataExWithPadding() {
		StringBuffer dataHex = new StringBuffer();
		if (this.options.keypadText.length() > 0) {
			StringBuffer sf = new StringBuffer();
			sf.append(TransKeyCipher.asHexString(this.options.cipherData));

			byte[] key = this.cipher.getSecureKey();
			//padding
			if (this.options.inputLength > 0 && this.options.inputLength < this.options.maxLength) {
				// 패딩 생성개수 확인
				for (int i = 0, j = this.options.maxLength - this.options.inputLength; i < j; i++) {
					// Each padding block keeps bytes 0 and 1 at zero and fills bytes 2 to 15 with
					// random bytes, and is then encrypted like a key block.
					byte tempBuffer[] = new byte[16];
					//앞부분은 0처리
					tempBuffer[0] = 0x00;
					tempBuffer[1] = 0x00;
					try {
						// If the named SecureRandom algorithm is unavailable, the catch below
						// falls back to the default SecureRandom, so padding is still produced.
						SecureRandom rand = SecureRandom.getInstance(Utils.decode(""));
						byte[] tempRandom = new byte[14];
						rand.nextBytes(tempRandom);
						System.arraycopy(tempRandom, 0, tempBuffer, 2,
								14);
					} catch (NoSuchAlgorithmException e) {
						SecureRandom rand = new SecureRandom();
						byte[] tempRandom = new byte[14];
						rand.nextBytes(tempRandom);
						System.arraycopy(tempRandom, 0, tempBuffer, 2,
								14);
						e.printStackTrace();
					}
					String padding = Utils.byteArrayToHex(this.cipher.encryptData(tempBuffer, 16));
					sf.append(padding);
				}
			}

			// 기존데이터 + padding
			String encryptedHex = TransKeyCipher.asHexString(CipherUtil.encrypt(sf.toString().toLowerCase(), key, 16));
			dataHex.append(encryptedHex);
			dataHex.append(sf);
		}
		return dataHex.toString();
	}

	public int getInputLength() { return this.options.inputLength; }

	public byte[] getSecureKey() { return this.cipher.getSecureKey(); }

	public void setTransKeyListener(ITransKeyActionListener transKeyListener) {
		this.transKeyListener = transKeyListener;
	}

	public void setTransKeyListenerEx(ITransKeyActionListenerEx transKeyListenerEx) {
		this.transKeyListenerEx = transKeyListenerEx;
	}

	/**
	 * Makes a key if none is set yet, then slides the container in and makes it visible.
	 * ClearAllData drops any earlier input on every show, before the keypad of the requested type
	 * is built and the cursor is added.
	 */
	@SuppressLint("NewApi")
	public void showKeypad(int keypadType) {
		this.currentKeypadType = keypadType;
		byte[] key = this.cipher.getSecureKey();
		if ((key == null) || (key.length == 0)) {
			this.cipher.generateSecureKey();
		}

		startSlideInAnimation(this.keypadContainer);
		if (this.keypadContainer != null) {
			this.keypadContainer.setVisibility(View.VISIBLE);
		}

		if (this.keypadView != null) {
			this.keypadView.setVisibility(View.VISIBLE);
		}

		ClearAllData();
		showKeypadType(keypadType);
		resumeCursor();
		refreshInputState();
	}

	@SuppressLint("NewApi")
	public void showKeypad(int keypadType, int idx) {
		this.currentKeypadType = keypadType;
		this.currentIdx = idx;
		byte[] key = this.cipher.getSecureKey();
		if ((key == null) || (key.length == 0)) {
			this.cipher.generateSecureKey();
		}

		startSlideInAnimation(this.keypadContainer);
		if (this.keypadContainer != null) {
			this.keypadContainer.setVisibility(View.VISIBLE);
		}

		if (this.keypadView != null) {
			this.keypadView.setVisibility(View.VISIBLE);
		}

		ClearAllData();
		showKeypadType(keypadType);
		resumeCursor();
		refreshInputState();
	}

	@SuppressLint("NewApi")
	public void showKeypad_changeOrientation() {
		if(isShown()){
			byte[] key = this.cipher.getSecureKey();
			if ((key == null) || (key.length == 0)) {
				this.cipher.generateSecureKey();
			}

			if (this.keypadContainer != null) {
				this.keypadContainer.setVisibility(View.VISIBLE);
			}

			showKeypadType(this.currentKeypadType);
			refreshInputState();
		}		
	}

	/**
	 * Parses pairs of hex digits into bytes. For example, "0aff" gives {0x0a, (byte)0xff}. An
	 * odd-length string throws StringIndexOutOfBoundsException when the last pair is read.
	 */
	public byte[] toByteArray(String encodedKey) {
		int len = encodedKey.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[(i / 2)] = ((byte) ((Character.digit(encodedKey.charAt(i), 16) << 4) + Character
					.digit(encodedKey.charAt(i + 1), 16)));
		}
		return data;
	}

	/**
	 * PBKDF2 with an empty salt and 1024 iterations, giving a 16-byte key.
	 */
	public byte[] generateKey(byte[] secretKey) throws GeneralSecurityException {
		return Pbkdf2.pbkdf2(KeypadOptions.decode(""), secretKey, new byte[] {}, 1024, 16);
	}

	/**
	 * PBKDF2 with the caller's salt, with initVector used as the iteration count, giving a 16-byte
	 * key. readIntentOptions takes this count from mTK_Pbkdf_initalVector.
	 */
	public byte[] generateKey(byte[] secretKey, byte[] saltKey, int initVector)
			throws GeneralSecurityException {
		return Pbkdf2.pbkdf2(Utils.decode(""), secretKey, saltKey, initVector, 16);
	}

	public void setSecureKey(byte[] secureKey) {
		this.cipher.setSecureKey(secureKey);
	}

	/**
	 * Same effect as the delete key in onKey, but with no key sound and no refreshInputState call
	 * afterwards.
	 */
	public void BackSpace() {
		deleteLastChar();
		if (this.transKeyListenerEx != null) {
			this.currentIdx -= 1;
			this.transKeyListenerEx.input(1);
		}
	}

	/**
	 * Removes the cursor pair first, so the input row has no cursor after the keypad closes.
	 */
	public void cancel() {
		if (this.options.showCursor) {
			removeDivider(this.inputLayout);
		}
		cancelWithError(null);
	}

	/**
	 * Resets the shift lock and refreshes the hint and the clear button before reporting. It also
	 * switches rearranging back on in Utils, but leaves the rearrangeKeypad field unchanged.
	 */
	public void finishTransKey(boolean done) {
		this.shiftToggled = false;
		if (this.options.showCursor) {
			removeDivider(this.inputLayout);
		}
		refreshInputState();
		if (done) {
			finishWithError(null);
		} else {
			cancelWithError(null);
		}
		Utils.setReArrangeKeypad(this.context, true);
	}

	/**
	 * Builds a new KeypadOptions and a new TransKeyCipher from the Intent, checks and clamps each
	 * value, copies the results into options and into the fields of this class, and resets the
	 * input row. It must run before any show or key call, because options and cipher are only
	 * created here.
	 */
	private void readIntentOptions(Intent intent) {
		this.options = new KeypadOptions();
		// Any value other than 0 or 1 is treated as 0. Type 0 makes a fresh key. Type 1 uses a key
		// supplied or derived by the caller.
		int cryptType = intent.getIntExtra("mTK_cryptType", 0);
		if (cryptType != 0 && cryptType != 1) {
			cryptType = 0;
		}

		// The algorithm name decides which block cipher TransKeyCipher uses. SEED is used when no
		// name is given.
		String cryptAlgorithm = intent.getStringExtra("mTK_cryptAlgorithm");
		if (cryptAlgorithm == null) {
			cryptAlgorithm = "SEED";
		}

		this.cipher = new TransKeyCipher(cryptAlgorithm);

		this.cipherBytes = intent.getByteArrayExtra("");

		byte[] saltKey = intent.getByteArrayExtra("");

		int initVector = intent.getIntExtra("mTK_Pbkdf_initalVector", 0);

		if (cryptType == 0) {
			this.cipher.generateSecureKey();
		} else {
			byte[] encKey;
			// With no secret bytes, the key comes straight from mTK_secureKey. Otherwise it is
			// derived with PBKDF2: the saltless form is used when the salt is absent or empty.
			if (cipherBytes == null) {
				encKey = intent.getByteArrayExtra("mTK_secureKey");
				this.cipher.setSecureKey(encKey);
			} else {
				try {
					if ((saltKey == null) || (saltKey.length == 0)) {
						encKey = generateKey(cipherBytes);
					} else {
						encKey = generateKey(cipherBytes, saltKey, initVector);
					}
				} catch (NoSuchAlgorithmException ns) {
					if(Global.debug){
						KeypadOptions.decode("");
						ns.getStackTrace().toString();
					}
					encKey = null;
				} catch (InvalidKeySpecException iv) {
					if(Global.debug){
						KeypadOptions.decode("");
						iv.getStackTrace().toString();
					}
					encKey = null;
				} catch(Exception e){
					if(Global.debug){
						Utils.decode("");
						e.getStackTrace().toString();
					}
					encKey = null;
				}				

				// If derivation failed for any reason, encKey is null and the code falls back to
				// the raw mTK_secureKey extra.
				if (encKey == null) {
					encKey = intent.getByteArrayExtra("mTK_secureKey");
					this.cipher.setSecureKey(encKey);
				} else {
					this.cipher.setSecureKey(encKey);
				}
			}
		}

		// Defaults: keypad type 5, which showKeypadType builds as the lowercase QWERTY layout;
		// input type 0; maxLength 16; minLength 0.
		int keypadType = intent.getIntExtra("mTK_keypadType", 5);
		int inputType = intent.getIntExtra("mTK_inputType", 0);
		int maxLength = intent.getIntExtra("mTK_maxLength", 16);
		int minLength = intent.getIntExtra("mTK_minLength", 0);
		String labelText = intent.getStringExtra("mTK_label");
		boolean disableSymbol = intent.getBooleanExtra("mTK_disableSymbol", false);
		String disableSymbolMessage = intent.getStringExtra("mTK_disableSymbolMessage");
		boolean disableSpace = intent.getBooleanExtra("mTK_disableSpace", false);
		boolean sequencialKey = intent.getBooleanExtra("mTK_sequencialkey", false);
		boolean showCursor = intent.getBooleanExtra("mTK_showCursor", false);
		this.hideTimerDelay = intent.getIntExtra("mTK_Hide_Timer_Delay", 2);

		// A maxLength of 0 or less becomes 16, and a negative minLength becomes 0, so the length
		// checks in onKey and handleKeyInput always compare against sane limits.
		if (maxLength <= 0) {
			maxLength = 16;
		}
		if (minLength < 0) {
			minLength = 0;
		}

		// Input types outside 0 to 4 fall back to 0. Type 1 shows mask text, type 3 shows only
		// mask images, types 2 and 4 briefly show the key image, and type 0 keeps each key image
		// as typed.
		if (!((inputType == 0) || (inputType == 1) ||
		(inputType == 2) || (inputType == 3) || (inputType == 4)) ) {
			inputType = 0;
		}

		if (labelText == null) {
			labelText = KeypadOptions.decode("");
		}

		// Only 1 turns on common-key mode, in which putCipherExtras also adds an encrypted device
		// hash. Every other value becomes 0.
		int commonKeyMode = intent.getIntExtra("", 0);
		if(commonKeyMode != 1) {
			commonKeyMode = 0;
		}
		
		String setHint = intent.getStringExtra("mTK_setHint");
		int hintTextSize = intent.getIntExtra("mTK_setHintTextSize", 0);
		String maxLengthMessage = intent.getStringExtra("mTK_maxLengthMessage");
		String minLengthMessage = intent.getStringExtra("mTK_minLengthMessage");

		// Hint 변수 처리
		if(setHint == null){
			setHint = Utils.decode("");
		}
		
		int marginByInt = intent.getIntExtra("mTK_SetKeypadMargin", 0);
		int marginTopByInt = intent.getIntExtra("mTK_SetKeypadTopMargin", 0);
		int highestMarginTopByInt = intent.getIntExtra("mTK_SetKeypadHighestTopMargin", 0);
		// Margins arrive in scale-independent units and are turned into pixels by truncation. For
		// example, 10 with a scaledDensity of 2.75 gives 27 px.
		int keypadMarginFinal = (int)(marginByInt*scaledDensity);
		int keypadTopMarginFinal = (int)(marginTopByInt*scaledDensity);
		int keypadHighestTopMarginFinal = (int)(highestMarginTopByInt*scaledDensity);

		int charRedRateByInt = intent.getIntExtra("mTK_SetEditCharReduceRate", 40);
		int charReduceRateFinal;
		// Values outside 30 to 100 become 30, not the default of 40. Images are later drawn at
		// (100 - rate)% of their size, so 40 gives 60% and 100 gives size 0.
		if (charRedRateByInt < 30 || charRedRateByInt > 100) {
			charReduceRateFinal = 30;
		} else {
			charReduceRateFinal = charRedRateByInt;
		}

		float density = context.getResources().getDisplayMetrics().density;

		boolean playSound = intent.getBooleanExtra("mTK_PlayResButtonSound", false);
		int buttonListenerType = intent.getIntExtra("mTK_ButtonEventListenerType", 0);

		int leftRightMargin = intent.getIntExtra("mTK_LeftRightMargin", 0);
		boolean useTalkBack = intent.getBooleanExtra("mTK_UseTalkBack", false);
		boolean supportSpeakPassword = intent.getBooleanExtra("mTK_SupportSpeakPassword", false);
		
		boolean useShiftOption = intent.getBooleanExtra("mTK_UseShiftOption", false);
		this.suppressAnimation = intent.getBooleanExtra("", false);
		int language = intent.getIntExtra("mTK_Language", 0);
		boolean useClearButton = intent.getBooleanExtra("mTK_Use_ClearButton", true);
		this.preventCapture = intent.getBooleanExtra("mTK_Prevent_Capture", false);
		this.useKeypadAnimation = intent.getBooleanExtra("mTK_Use_Keypad_Animation", false);
		this.sameKeyEncrypt = intent.getBooleanExtra("mTK_SameKeyEncrypt", true);
		this.numpadUseCancel = intent.getBooleanExtra("mTK_NumpadUseCancelBtn", false);
		this.alertTitle = intent.getStringExtra("mTK_alertdialog_title");

		// option에 넣기
		this.options.keypadType = keypadType;
		this.options.inputType = inputType;
		this.options.label = labelText;
		this.options.initialKeypadType = keypadType;
		this.options.maxLength = maxLength;
		this.options.minLength = minLength;
		this.options.commonKeyMode = commonKeyMode;
		this.options.disableSymbol = disableSymbol;
		this.options.disableSpace = disableSpace;
		this.options.sequentialKey = sequencialKey;
		this.options.hint = setHint;
		this.options.hintTextSize = hintTextSize;
		this.options.maxLengthMessage = maxLengthMessage;
		this.options.minLengthMessage = minLengthMessage;
		this.options.keypadMarginPx = keypadMarginFinal;
		this.options.keypadTopMarginPx = keypadTopMarginFinal;
		this.options.keypadHighestTopMarginPx = keypadHighestTopMarginFinal;
		this.options.charReduceRate = charReduceRateFinal;
		this.options.showCursor = showCursor;
		this.options.disableSymbolMessage = disableSymbolMessage;
		this.options.playButtonSound = playSound;
		this.options.buttonListenerType = buttonListenerType;
		this.options.leftRightMargin = leftRightMargin;
		this.options.useTalkBack = useTalkBack;
		this.options.speakPassword = supportSpeakPassword;
		
		this.options.useShiftOption = useShiftOption;
		this.options.language = language;
		this.options.useClearButton = useClearButton;
		this.options.alertTitle = alertTitle;

		this.keypadMargin = keypadMarginFinal;
		this.keypadTopMargin = keypadTopMarginFinal;
		this.keypadHighestTopMargin = keypadHighestTopMarginFinal;
		this.talkBackEnabled = useTalkBack;
		this.useClearButton = useClearButton;

		this.supportSpeakPassword = supportSpeakPassword;

		// The listener is attached even when the button is about to be hidden below. onClick only
		// acts when the click comes from this button's id.
		if (this.clearButton != null) {
			this.clearButton.setOnClickListener(this);
		}

		if (!this.useClearButton) {
			if (this.clearButton != null) {
				this.clearButton.setVisibility(View.GONE);
			}

			// With no clear button, the scroll view gets 8 dp of margin on each side. For example,
			// at a density of 3 that is 24 px.
			ViewGroup.MarginLayoutParams scrollParams = (ViewGroup.MarginLayoutParams) this.scrollView.getLayoutParams();
			// dp => pixel로 반환
			int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0F, context.getResources()
					.getDisplayMetrics());
			scrollParams.setMargins(marginPx, 0, marginPx, 0);
		}

		// option end ////

		ClearAllData();
		int tfHint = this.options.hintTextSize;
		if (tfHint > 0) {
			this.inputField.setTextSize(TypedValue.COMPLEX_UNIT_SP, tfHint);
		}

		// 잔여 데이터 삭제
		Editable oldInputText = this.inputField.getText();
		int textLength = oldInputText.length();
		if (textLength > 0) {
			oldInputText.delete(0, textLength);
		}

		if (this.options.keypadText.length() > 0) { // 이전 입력 정보
			if ((this.options.inputType != 0) &&
			(this.options.inputType != 2) &&
			(this.options.inputType != 4) &&
			(this.options.inputType != 3) ) {
				addMaskViews();
			} else {
				rebuildInputMarks();
			}
		}

		// The keypad stays hidden until showKeypad makes it visible.
		if (this.keypadView != null) {
			this.keypadView.setVisibility(View.INVISIBLE);
		}

		if (this.keypadContainer != null) {
			this.keypadContainer.setVisibility(View.INVISIBLE);
		}

		// The sound is loaded only when custom button sounds are on; otherwise key presses use the
		// view's system click.
		if (this.options.playButtonSound) {
			loadSound(this.context);
		}
	}

	/**
	 * For input types 2, 3 and 4, swaps the last image in the input row (the character just shown)
	 * for the mask image. The cursor pair is taken out first so that the last child is that image,
	 * and it is put back only if it was there before. Size example: a 40x60 image with rate 40 and
	 * scaleRate 1.5 gives 36x54. In a field 48 px high, the ratio is 0.75*48/54 ≈ 0.67, giving
	 * 24x36.
	 */
	final void refreshInputMarks() {
		// 기존 커서 삭제
		if (this.options.inputType == 2 ||
		    this.options.inputType == 3 ||
			this.options.inputType == 4 ) {

			boolean hasDivider = false;
			if(this.options.showCursor) {
				hasDivider = removeDivider(this.inputLayout);
			}
			
			// 기존 이미지 삭제
			int count = this.inputLayout.getChildCount();
			if (count > 0) {
				if (this.options.inputType == 4) {
					if (count >= 1) { this.inputLayout.removeViewAt(count - 1); }

				} else {
					this.inputLayout.removeViewAt(count - 1);
				}
			
				Resources res = context.getResources();
				int key = res.getIdentifier(TransKeyCtrl.passwordResName, Utils.decode(""), context.getPackageName());
				Drawable drawable = res.getDrawable(key);

				MaskImageView2 inputImage = new MaskImageView2(this, context);
				if (this.options.charReduceRate > 0) {
					int width = (int)(drawable.getIntrinsicWidth() * (100 - this.options.charReduceRate) / 100.0f * this.scaleRate);
					int height = (int)(drawable.getIntrinsicHeight() * (100 - this.options.charReduceRate) / 100.0f * this.scaleRate);
					float h = this.inputField.getHeight();
					LinearLayout.LayoutParams imgLayoutParams;
					if (height > h) {
						float ratio = (float)(0.75 * h / height);
						width = (int)(width * ratio);
						height = (int)(height * ratio);
					}
					imgLayoutParams = new LinearLayout.LayoutParams(width, height);
					inputImage.setLayoutParams(imgLayoutParams);
				}

				inputImage.setImageDrawable(drawable);
				if (this.options.inputType == 4) {
					if (count >= 1) { this.inputLayout.addView(inputImage, count - 1); }
				} else {
					this.inputLayout.addView(inputImage);
				}

				// 커서 추가
				if ((this.options.showCursor) && (hasDivider)) {
					addDivider(this.inputLayout, this.context);
				}
			}
		}

		// Also hides the key preview popup, since this runs from the hide task and after every
		// appended key image.
		hideAllKeys();
	}

	/**
	 * Turns a pressed key into one encrypted 16-byte block and appends it. It returns false when
	 * the input is full or encryption fails. Only key codes of 0 or more, and the space code -4,
	 * count as characters. Any other code leaves the state unchanged and still returns true.
	 */
	private boolean handleKeyInput(KeyButton key) {
		int keyIndex = key.keyCode;
		int currentCipherLength = 16;

		// -4: 스페이스 키
		if ((keyIndex >= 0) || (keyIndex == -4)) {
			// At maxLength the key is dropped. A toast appears only when a non-empty message was
			// configured; one Toast is reused and moved up by a tenth of the keypad's height unit.
			if (this.options.inputLength >= this.options.maxLength) {

				if (this.options.maxLengthMessage == null) {
					return false;
				}

				if (this.options.maxLengthMessage.length() == 0) {
					return false;
				}

				// 사용자가 MaxLength 원하는 문자열 설정
				if (this.toast != null) {
					this.toast.setText(this.options.maxLengthMessage);
				} else {
					this.toast = Toast.makeText(this.context, this.options.maxLengthMessage, Toast.LENGTH_LONG);
				}

				int offset = 0 - this.keypadView.screenInfo.heightUnit / 10;
				this.toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, offset);

				this.toast.show();

				hideAllKeys();
				return false;
			}

			// Block layout: byte 0 is the keypad type + 1, byte 1 is the key index + 1, and bytes
			// 2 to 15 are random when sameKeyEncrypt is set, so the same key never encrypts the
			// same way twice. For example, type 5 and index 12 give 6, 13.
			byte[] keyBlock = new byte[currentCipherLength];
			keyBlock[0] = ((byte) (this.keypadView.keypadType + 1));
			keyBlock[1] = ((byte) (keyIndex + 1));

			if (this.sameKeyEncrypt) {
				try {
					SecureRandom secrand = SecureRandom.getInstance(Utils.decode(""));
					byte[] extrand = new byte[14];
					secrand.nextBytes(extrand);
					System.arraycopy(extrand, 0, keyBlock, 2, 14);
				} catch (NoSuchAlgorithmException e) {
					SecureRandom rand = new SecureRandom();
					byte[] tempRandom = new byte[14];
					rand.nextBytes(tempRandom);
					System.arraycopy(tempRandom, 0, keyBlock, 2, 14);
					e.printStackTrace();
				}
			}
			// Space is always written as 6, 37, whatever keypad it came from, so rebuildInputMarks
			// can decode it in one fixed way.
			if (key.keyCode == KeypadView.KEY_CODE_SPACE) {
				keyBlock[0] = 6;
				keyBlock[1] = 37;
			}
			try {
				byte[] encrypted = this.cipher.encryptData(keyBlock, currentCipherLength);
				if (this.options.inputLength > 0) {
					// Grows the buffer by one block, copies the old blocks, then the new one. For
					// example, with 2 stored keys the buffer goes from 32 to 48 bytes.
					byte[] buffer = new byte[(this.options.inputLength + 1) * 16];
					System.arraycopy(this.options.cipherData, 0, buffer, 0, this.options.cipherData.length);
					System.arraycopy(encrypted, 0, buffer, this.options.cipherData.length, encrypted.length);
					this.options.cipherData = buffer;
				} else {
					this.options.cipherData = encrypted;
				}
				this.options.inputLength += 1;
			} catch (Exception e) {
				// On an encryption error, the keypad closes through the done path with the
				// exception message as mTK_errorMessage, and the input count is not raised.
				finishWithError(e.getMessage());
				if(Global.debug){
					KeypadOptions.decode("");
					e.getStackTrace().toString();
				}
				return false;
			}
			//playSound
			playClickSound(key);
			// keypadText holds one random printable ASCII character (codes 33 to 125) per key. Its
			// length tracks the key count, and it is returned as mTK_dummyData.
			char c = randomChar(key.keyCode);
			this.options.keypadText = (this.options.keypadText + c);

			// After clamping, only input type 1 reaches appendInputChar (mask text). Types 0, 2, 3
			// and 4 get an image through appendKeyView.
			if ((this.options.inputType != 0) &&
			(this.options.inputType != 2) &&
			(this.options.inputType != 4) &&
			(this.options.inputType != 3) ) {
				appendInputChar(key);
			} else {
				appendKeyView(key);
			}

			// With the shift option, an uppercase layout falls back to lowercase after one
			// character, unless shift was locked by pressing shift again on the uppercase layout.
			if (this.options.useShiftOption && !this.shiftToggled) {
				if (this.keypadView.keypadType == KeypadView.KEYPAD_TYPE_QWERTY_UPPER) {
					showKeypadType(KeypadView.KEYPAD_TYPE_QWERTY_LOWER);
				} else if (this.keypadView.keypadType == KeypadView.KEYPAD_TYPE_ABC_UPPER) {
					showKeypadType(KeypadView.KEYPAD_TYPE_ABC_LOWER);
				}
			}
		}
		return true;
	}

	/**
	 * Adds the image of the pressed key, or the mask image for input type 3, to the end of the
	 * input row. It then either masks it at once or restarts the hide timer.
	 */
	private void appendKeyView(KeyButton keyButton) {
		// Masks the previous character's image before the new one is added, so that at most the
		// newest key is ever shown.
		refreshInputMarks();
		int code = keyButton.keyCode;

		String name = ITranskeyCommon.getKeyLabel(this.keypadView.keypadType, code);
		this.currentImageName = name;
		Resources res = context.getResources();

		int key = res.getIdentifier(name, KeypadOptions.decode(""), context.getPackageName());
		Drawable drawable = res.getDrawable(key);

		if (this.options.inputType == 3) {
			key = res.getIdentifier(TransKeyCtrl.passwordResName, Utils.decode(""), context.getPackageName());
			drawable = res.getDrawable(key);
		}

		if (this.options.showCursor) {
			removeDivider(this.inputLayout);
		}

		// 입력 이미지
		InputImageView inputImage = new InputImageView(this, this.context);
		LinearLayout.LayoutParams imgLayoutParams;
		if (this.options.charReduceRate > 0) {
			int width = (int)(drawable.getIntrinsicWidth() * (100 - this.options.charReduceRate) / 100.0f * this.scaleRate);
			int height = (int)(drawable.getIntrinsicHeight() * (100 - this.options.charReduceRate) / 100.0f * this.scaleRate);
			float h = this.inputField.getHeight();

			if (height > h) {
				float ratio = (float)(0.75 * h / height);
				width = (int)(width * ratio);
				height = (int)(height * ratio);
			}
			imgLayoutParams = new LinearLayout.LayoutParams(width, height);
			inputImage.setLayoutParams(imgLayoutParams);
		}

		inputImage.setImageDrawable(drawable);

		this.inputLayout.addView(inputImage);

		// The navigation view shows navImagePrefix + the key's drawable name, so custom prefixes
		// must match existing drawables.
		if (this.navImageView != null) {

			key = res.getIdentifier(this.navImagePrefix + name,
					KeypadOptions.decode(""), context.getPackageName());
			drawable = res.getDrawable(key);
			this.navImageView.setImageDrawable(drawable);
			this.navImageView.setFocusable(false);
		}

		// Input type 4 is never given a hide timer here, so its newest image stays visible until
		// the next key masks it.
		if (this.options.hideImmediately) {
			refreshInputMarks();
		} else {
			this.handler.removeCallbacks(this.hideRunnable);
			if (this.options.inputType != 4) {
				this.handler.postDelayed(this.hideRunnable, this.hideTimerDelay * 1000);
			}
		}

		// The cursor pair always goes after the newest image, so removeDivider can find it again
		// at the end.
		if (this.options.showCursor) {
			addDivider(this.inputLayout, this.context);
		}
	}

	/**
	 * Rebuilds the input row from the stored blocks by decrypting each one. For types 2 and 3,
	 * every key but the last is shown as the mask image.
	 */
	private void rebuildInputMarks() { // 기존 입력 데이터
		byte[] buffer = new byte[16];
		if (this.options.inputLength > 0) {
			for (int i = 0; i < this.options.inputLength; i++) {

				Resources res = context.getResources();
				Drawable drawable = null;
				int key = 0;
				if (((this.options.inputType == 2) ||
				(this.options.inputType == 3)) &&
				(i != this.options.inputLength - 1)) {	// 마지막 입력만 문자 이미지로 표시
					key = res.getIdentifier(TransKeyCtrl.passwordResName, KeypadOptions.decode(""), context.getPackageName());
					drawable = res.getDrawable(key);

				} else {
					System.arraycopy(this.options.cipherData, i * 16, buffer, 0, 16);
					byte[] plain = this.cipher.decryptData(buffer, 16);

					// Decoding reverses the +1 offsets: bytes 6, 13 give row 5 and column 12,
					// which reads KeypadView.keyCodesRow1[12]. Rows outside 4 to 9 give key code
					// 0.
					int keyRow = plain[0] - 1;
					int keyCol = plain[1] - 1;
					int keycode;
					switch (keyRow) {
						case 4:
							keycode = KeypadView.keyCodesRow0[keyCol];
							break;
						case 5:
							keycode = KeypadView.keyCodesRow1[keyCol];
							break;
						case 6:
							keycode = KeypadView.keyCodesRow2[keyCol];
							break;
						case 7:
							keycode = KeypadView.keyCodesRow3[keyCol];
							break;
						case 8:
							keycode = KeypadView.keyCodesRow4[keyCol];
							break;
						case 9:
							keycode = KeypadView.keyCodesRow5[keyCol];
							break;
						default:
							keycode = 0;
							break;
					}

					int dec = (char) TransKeyCipher.DEC_WORD(keycode);
					String name;
					// Letters are named by their alphabet offset. For example, 'c' gives prefix
					// slot 0 + "2", and 'C' gives slot 1 + "2". Digits use the column.
					if (Character.isLowerCase((char) dec)) {
						dec -= 97;
						name = labelPrefixes[0] + dec;
					} else if (Character.isUpperCase((char) dec)) {
						dec -= 65;
						name = labelPrefixes[1] + dec;
					} else if (Character.isDigit((char) dec)) {
						name = labelPrefixes[2] + keyCol;
					} else if (Character.isWhitespace((char) dec)) {
						name = Utils.decode("");
					} else {

						// For symbols, columns 10 to 20 use slot 2 and the column as is. Columns
						// 21 and up are moved down by 11 (23 becomes 12) and use slot 3. Lower
						// columns use slot 3 unchanged.
						if ((keyCol >= 10) && (keyCol < 21)) {
							name = labelPrefixes[2] + keyCol;
						} else {
							if (keyCol >= 21) {
								keyCol -= 11;
							}
							name = labelPrefixes[3] + keyCol;
						}
					}
					currentImageName = name;
					key = res.getIdentifier(name, KeypadOptions.decode(""), context.getPackageName());
					drawable = res.getDrawable(key);
				}
				// Unlike appendKeyView, the size here is not capped to the field height.
				MaskImageView maskImage = new MaskImageView(this, this.context);
				if (this.options.charReduceRate > 0) {
					int width = (int)(drawable.getIntrinsicWidth() * (100 - this.options.charReduceRate) / 100.0f * this.scaleRate);
					int height = (int)(drawable.getIntrinsicHeight() * (100 - this.options.charReduceRate) / 100.0f * this.scaleRate);
					LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(width, height);
					maskImage.setLayoutParams(imgLayoutParams);
				}

				maskImage.setImageDrawable(drawable);
				this.inputLayout.addView(maskImage);

				if (this.navImageView != null) {
					new StringBuilder().insert(0, Utils.decode("")).append(this.navImagePrefix).append("")
							.append(this.currentImageName).append(KeypadOptions.decode("")).append(Utils.decode(""))
							.append(KeypadOptions.decode("")).append(context.getPackageName());
					if (Global.debug) {
						Utils.decode("");
					}
					key = res.getIdentifier(this.navImagePrefix + this.currentImageName, KeypadOptions.decode(""),
							context.getPackageName());
					drawable = res.getDrawable(key);

					this.navImageView.setImageDrawable(drawable);
					this.navImageView.setFocusable(false);
				}
			}
		}
	}

	// 기존 입력 데이터를 마스크 문자로 표시
	private void addMaskViews() {
		if (this.options.keypadText.length() > 0) {
			for (int i = 0; i < this.options.keypadText.length(); i++) {
				MaskTextView2 textView = new MaskTextView2(this, this.context);
				textView.setText(""); // 마스크 처리
				textView.setTextColor(Color.BLACK);

				float textSize = this.inputField.getTextSize();
				if (this.options.charReduceRate > 0) {
					textView.setTextSize(textSize * (100 - this.options.charReduceRate) / 100.0f * this.scaleRate);
				} else {
					textView.setTextSize(textSize);
				}

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// 3 scaled pixels of spacing between marks. For example, at a scaledDensity of 2.0
				// that is 6 px.
				params.rightMargin = (int)(this.scaledDensity * 3.0F);
				textView.setLayoutParams(params);
				this.inputLayout.addView(textView);

				Resources res = this.context.getResources();
				int key = res.getIdentifier("transkey_input_password", Utils.decode(""),
						this.context.getPackageName());
				Drawable drawable = res.getDrawable(key);

				if (this.navImageView != null) {
					this.navImageView.setImageDrawable(drawable);
					this.navImageView.setFocusable(false);
				}
			}

			// 커서 추가
			if (this.options.showCursor) {
				addDivider(this.inputLayout, this.context);
			}
		}
	}

	// 마스크 문자 입력
	private void appendInputChar(KeyButton keyButton) {
		if (this.options.showCursor) {
			// 기존 커서 삭제
			removeDivider(this.inputLayout);
		}

		// 추가 Mask 생성
		MaskTextView textView = new MaskTextView(this, this.context);
		textView.setText(""); // 마스크 처리
		textView.setTextColor(Color.BLACK);

		float textSize = this.inputField.getTextSize();
		if (this.options.charReduceRate > 0) {

			textSize = textSize * (100 - this.options.charReduceRate) / 100.0f;
			textView.setTextSize(textSize * this.scaleRate);
		} else {
			textView.setTextSize(textSize);
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
		(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.rightMargin = (int)(3*(this.scaledDensity));
		textView.setLayoutParams(params);
		this.inputLayout.addView(textView);

		Resources res = this.context.getResources();

		int key = res.getIdentifier("transkey_input_password", KeypadOptions.decode(""),
				this.context.getPackageName());
		Drawable drawable = res.getDrawable(key);

		if (this.navImageView != null) {
			this.navImageView.setImageDrawable(drawable);
			this.navImageView.setFocusable(false);
		}

		// 커서 추가
		if (this.options.showCursor) {
			addDivider(this.inputLayout, this.context);
		}

		// Hides the key preview at once. The hide timer is restarted only when hideImmediately is
		// off.
		hideAllKeys();
		if (!this.options.hideImmediately) {
			this.handler.removeCallbacks(this.hideRunnable);
			if (this.options.inputType != 4) {
				this.handler.postDelayed(this.hideRunnable, this.hideTimerDelay * 1000);
			}
		}
	}

	/**
	 * Draws the key preview popup inside keypadLayout: a background button tagged 0 and a key
	 * image tagged 1, reused across presses by looking up those tags. The number keypad gets only
	 * the background, at the key's own position.
	 */
	private void placeKeyButtons(int key, KeyButton keyButton) {
		if ((getHeightOffset() != 0) && (this.keypadView.keypadType == KeypadView.KEYPAD_TYPE_NUMBER))
			return;

		int x = keyButton.centerX;
		int y = keyButton.topY;
		int alignment = keyButton.alignment;
		Drawable drawable = null;

		// The background depends on the key: the popup shape for the number keypad, and otherwise
		// the shape chosen by alignment (0 for normal keys, 10 for the enter key, anything else
		// for other special keys).
		if (this.keypadView.keypadType == KeypadView.KEYPAD_TYPE_NUMBER) {
			drawable = this.popupDrawable;
		} else if (alignment == 0) {
			drawable = this.keyDrawable;
		} else if (alignment == 10) {
			drawable = this.enterKeyDrawable;
		} else {
			drawable = this.specialKeyDrawable;
		}

		Button previewButton = null;
		int count = this.keypadLayout.getChildCount();

		if (count > 0) {
			for (int i = 0; i < count; i++) {
				View v = this.keypadLayout.getChildAt(i);
				Object tagIndex = v.getTag();
				if (tagIndex != null) {
					int index = ((Integer)tagIndex).intValue();
					if (index == 0) { // 버튼
						previewButton = (Button)v;
						previewButton.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		if (previewButton == null) {
			previewButton = new Button(this.context);
			previewButton.setTag(Integer.valueOf(0)); // 버튼
		}

		// No preview is drawn when the needed background drawable was not loaded.
		if (drawable == null) {
			return;
		}

		previewButton.setBackgroundDrawable(drawable);
		RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();

		w = (int) (w * this.scaleRate);
		h = (int) (h * this.scaleRate);

		if (Global.debug) {
			Utils.decode("");
			new StringBuilder().insert(0, KeypadOptions.decode("")).append(getHeightOffset())
					.append(Utils.decode("")).append(this);
		}

		// Puts the popup 80% of its height above the key's top edge, in window coordinates. For
		// example, y 900, h 150 and visibleTop 60 give 900 - 120 - 60 = 720, plus
		// heightOnKeypress.
		int topMargin = y - (int) (h * 0.8) - this.visibleTop + getHeightOffset();
		int leftMargin;
		// Normal keys line up with the key's left edge, and enter lines up with its right edge.
		// Others are centered: for example, x 300 and w 120 give 240.
		if (alignment == 0) {
			leftMargin = keyButton.leftX;
		} else if (alignment == 10) {
			leftMargin = keyButton.rightX - w;
		} else {
			leftMargin = x - w / 2;
		}

		if (this.keypadView.keypadType == KeypadView.KEYPAD_TYPE_NUMBER) {
			int MarginLeft = keyButton.leftX;
			int MarginTop = y - this.visibleTop;
			btnParams.width = w;
			btnParams.height  = h;
			btnParams.setMargins(MarginLeft, MarginTop, 0, 0);
 	    
			if (count == 0) {
				this.keypadLayout.addView(previewButton, btnParams);
				return;
			}
			previewButton.setLayoutParams(btnParams);
			return;
		}

		btnParams.width = w;
		btnParams.height = h;
		btnParams.setMargins(leftMargin, topMargin, 0, 0);

		// The views are added to the layout only when it has no children yet. Later presses only
		// move the existing views.
		if (count == 0) {
			this.keypadLayout.addView(previewButton, btnParams);
		} else {
			previewButton.setLayoutParams(btnParams);
		}

		count = this.keypadLayout.getChildCount();

		// button image
		Button previewImage = null;
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				View v = this.keypadLayout.getChildAt(i);

				Object tagIndex = v.getTag();

				if (tagIndex != null) {
					int index = ((Integer)tagIndex).intValue();
					if (index == 1) { // 이미지
						previewImage = (Button)v;
						previewImage.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		if (previewImage == null) {
			previewImage = new Button(this.context);
			previewImage.setTag(Integer.valueOf(1)); // 이미지
		}

		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		Drawable d = this.resources.getDrawable(key);
		previewImage.setBackgroundDrawable(d);

		// The key image is drawn at 1.5 times its natural size, then scaled. For example, 40 px at
		// a scaleRate of 2 gives 60, then 120.
		int imageWidth = (int) ((int) (d.getIntrinsicWidth() * 1.5) * this.scaleRate);
		int imageHeight = (int) ((int) (d.getIntrinsicHeight() * 1.5) * this.scaleRate);

		buttonParams.width = imageWidth;
		buttonParams.height = imageHeight;

		// Factors that move the image inside the popup: alpha narrows the area for normal and
		// enter keys, beta sets the enter key's inset, and topmargin sets the vertical gap.
		// Landscape uses 0.7, 0.3 and 1.1.
		double alpha = 0.65;
		double beta = 0.38;
		double topmargin = 1.5; 
		if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { 
			alpha = 0.7; 
			beta  = 0.3; 
			topmargin = 1.1; 
		}

		int paddingX;
		// Special keys center the image across the full width. Normal and enter keys center it in
		// alpha of the width. For example, w 200, alpha 0.65 and an image 100 wide give
		// (130-100)/2 = 15.
		if ((drawable != this.keyDrawable) && (drawable != this.enterKeyDrawable))
			paddingX = (w - imageWidth) / 2;
		else
			paddingX = (int) (w * alpha - imageWidth) / 2;
		int paddingY = (w - imageWidth) / 2;

		// For enter, the base left edge moves by the centering amount, and the inset becomes a
		// fixed fraction (beta) of the popup width.
		if (drawable == this.enterKeyDrawable) {
			leftMargin += paddingX;
			paddingX = (int) (w * beta);
		}

		// 미리보기 버튼 위 패딩
		buttonParams.setMargins(leftMargin + paddingX, topMargin + (int) (paddingY * topmargin), 0, 0);

		// A count of 1 means only the background button was there when the count was taken, so the
		// image view is added now.
		if (count == 1) {
			this.keypadLayout.addView(previewImage, buttonParams);
		} else {
			previewImage.setLayoutParams(buttonParams);
		}
	}

	/**
	 * True if any CursorView is among the layout's children.
	 */
	private boolean hasDivider(LinearLayout parent) {
		boolean hasCursor = false;
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = parent.getChildAt(i);
			if ((v instanceof CursorView)) {
				hasCursor = true;
				break;
			}
		}

		return hasCursor;
	}

	/**
	 * Removes the first CursorView and the view right after it, which is the invisible spacer that
	 * addDivider adds with it. It returns whether a cursor was found. getChildAt gives null past
	 * the end, so a cursor in last place is removed alone.
	 */
	private boolean removeDivider(LinearLayout parent) {
		int count = parent.getChildCount();
		boolean result = false;

		for (int i = 0; i < count; i++) {
			View child = parent.getChildAt(i);
			View nextChild = parent.getChildAt(i + 1);
			if ((child instanceof CursorView)) {
				parent.removeView(child);
				if (nextChild != null) {
					parent.removeView(nextChild);
				}
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Appends a 2 px wide, full-height cursor followed by an invisible mask image sized like the
	 * input images. The spacer keeps the row's height the same as when characters are shown.
	 * removeDivider relies on this order.
	 */
	private void addDivider(LinearLayout parent, Context context) {
		// 커서 추가
		CursorView cursor = new CursorView(context);

		LinearLayout.LayoutParams cursorParams = new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.MATCH_PARENT);
		cursor.setLayoutParams(cursorParams);
		parent.addView(cursor);

		Resources res = this.context.getResources();

		int key = res.getIdentifier(passwordResName, Utils.decode(""), this.context.getPackageName());
		Drawable drawable = res.getDrawable(key);

		// 커서 높이를 맞추기 위한 보이지 않는 이미지
		ImageView imageView = new ImageView(context);

		imageView.setImageDrawable(drawable);

		if (this.options.charReduceRate > 0) {
			int w = (int) (drawable.getIntrinsicWidth() * (100 - this.options.charReduceRate) / 100.0f * this.scaleRate);
			int h = (int) (drawable.getIntrinsicHeight() * (100 - this.options.charReduceRate) / 100.0f * this.scaleRate);
			float fieldHeight = this.inputField.getHeight();
			LinearLayout.LayoutParams cursorLayoutParams;
			if (h > fieldHeight) {
				float ratio = (float)(0.75 * fieldHeight / h);
				w = (int)(w * ratio);
				h = (int)(h * ratio);
			}

			cursorLayoutParams = new LinearLayout.LayoutParams(w, h);
			imageView.setLayoutParams(cursorLayoutParams);
		}

		imageView.setVisibility(View.INVISIBLE);

		parent.addView(imageView);
	}

	/**
	 * Removes the last mark from the input row (taking out the cursor pair first and putting it
	 * back after), then drops the last 16-byte block. For example, 3 keys shrink from 48 to 32
	 * bytes, and a single key leaves cipherData null and inputLength 0. With nothing typed, only
	 * the view changes happen.
	 */
	private void deleteLastChar() {
		if ((this.options.inputType != 0) &&
		(this.options.inputType != 2) &&
		(this.options.inputType != 3) ) {
			this.handler.removeCallbacks(this.hideRunnable);
			if (this.options.showCursor)
				removeDivider(this.inputLayout);

			int count = this.inputLayout.getChildCount();
			if (count > 0) {
				this.inputLayout.removeViewAt(count - 1);

				if (this.options.showCursor)
					addDivider(this.inputLayout, this.context);

				// 스크롤
				scrollInputToEnd();
			} else if ((count == 0) && (this.options.showCursor))
				addDivider(this.inputLayout, this.context);
		} else {

			this.handler.removeCallbacks(this.hideRunnable);
			if (this.options.showCursor)
				removeDivider(this.inputLayout);

			int count = this.inputLayout.getChildCount();
			if (count > 0) {
				this.inputLayout.removeViewAt(count - 1);

				if (this.options.showCursor) {
					addDivider(this.inputLayout, this.context);
				}

				// 스크롤
				scrollInputToEnd();
			} else if ((count == 0) && (this.options.showCursor))
				addDivider(this.inputLayout, this.context);

		}

		if (this.options.keypadText.length() > 0) {
			try {
				if (this.options.inputLength > 1) {
					byte[] tmp = new byte[(this.options.inputLength - 1) * 16];
					System.arraycopy(this.options.cipherData, 0, tmp, 0, (this.options.inputLength - 1) * 16);
					this.options.cipherData = tmp;
					this.options.inputLength -= 1;
				} else {
					this.options.cipherData = null;
					this.options.inputLength = 0;
				}
			} catch (Exception e) {
				finishWithError(e.getMessage());
				if(Global.debug){
					KeypadOptions.decode("");
					e.getStackTrace().toString();
				}
				return;
			}
			// keypadText loses one character, so its length matches inputLength again.
			this.options.keypadText = this.options.keypadText.substring(0,
					this.options.keypadText.length() - 1);
		}

		if (this.navImageView != null)
			this.navImageView.setImageDrawable(null);
	}

	/**
	 * Keeps the newest mark in view after the row changes.
	 */
	final void scrollInputToEnd() { this.scrollView.fullScroll(View.FOCUS_RIGHT); }

	/**
	 * Done path: slides the keypad out, and hides it at once unless suppressAnimation is set, in
	 * which case the container stays visible. It clears the navigation image and the clear button,
	 * then sends done(intent) with every cipher extra. Error extras are added only for a non-empty
	 * message. Without a listener nothing is reported.
	 */
	private void finishWithError(String extra) {
		startSlideOutAnimation(this.keypadContainer);

		if (!this.suppressAnimation) {
			this.keypadContainer.setVisibility(View.GONE);
		}

		if (this.navImageView != null) {
			this.navImageView.setImageDrawable(null);
		}

		if (this.clearButton != null && this.useClearButton) {
			this.clearButton.setVisibility(View.INVISIBLE);
		}

		if (this.transKeyListener != null) {
			Intent intent = new Intent();
			if ((extra != null) && (extra.length() > 0)) {
				intent.putExtra("mTK_error", 0);
				intent.putExtra("mTK_errorMessage", extra);
			}
			putCipherExtras(intent);
			this.transKeyListener.done(intent);
		}
	}

	/**
	 * Cancel path: the same steps as finishWithError, but it ends by calling
	 * transKeyListener.cancel with the same cipher extras.
	 */
	private void cancelWithError(String extra) {
		startSlideOutAnimation(this.keypadContainer);

		if (!this.suppressAnimation) {
			this.keypadContainer.setVisibility(View.GONE);
		}

        if (this.navImageView != null) { this.navImageView.setImageDrawable(null); }

		if ((this.clearButton != null) && (this.useClearButton)) {
			this.clearButton.setVisibility(View.INVISIBLE);
		}

		if (this.transKeyListener != null) {
			Intent intent = new Intent();

			if ((extra != null) && (extra.length() > 0)) {
				intent.putExtra("mTK_error", 0);
				intent.putExtra("mTK_errorMessage", extra);
			}

			putCipherExtras(intent);
			this.transKeyListener.cancel(intent);
		}
	}

    /**
     * Takes the cursor pair out of the input row, if the cursor option is on.
     */
    public void pauseCursor() { if (options.showCursor) { removeDivider(this.inputLayout); } }
    /**
     * Appends a cursor pair, if the cursor option is on. Calling it twice without pauseCursor
     * gives two cursors.
     */
    public void resumeCursor() { if (options.showCursor) { addDivider(this.inputLayout, this.context); } }

	/**
	 * Handles a key from the keypad: delete, shift, done, cancel, rearrange, symbol mode, previous
	 * keypad, and otherwise a character. Done and cancel return early, so they skip
	 * refreshInputState, and cancel plays no sound.
	 */
	@Override
	public void onKey(KeyButton key) {
		int keyCode = key.keyCode;
		if (keyCode == KeypadView.KEY_CODE_DELETE) { // 백스페이스
			deleteLastChar();

			if (this.transKeyListenerEx != null) {
				this.currentIdx -= 1;
				this.transKeyListenerEx.input(1);
			}

		} else if (keyCode == KeypadView.KEY_CODE_SHIFT) { // 대소문자 전환
			switchKeypadType();
		} else {
			if (keyCode == KeypadView.KEY_CODE_DONE) { // 입력 완료
				// Done below minLength only shows the alert and keeps the keypad. For example,
				// minLength 6 with 4 keys typed stays open.
				if (this.options.minLength > 0 && this.options.inputLength < this.options.minLength) {
					showMinLengthAlert();
				} else {
					startSlideOutAnimation(this.keypadContainer);

					if (this.options.showCursor) {
						removeDivider(this.inputLayout);
					}
					finishWithError(null);
				}
				playKeySound(key);
				return;
			}
			if (keyCode == KeypadView.KEY_CODE_CANCEL) { // 취소
				if (this.options.showCursor) { removeDivider(this.inputLayout); }
				cancelWithError(null);
				return;
			}
			// Without sequentialKey, the same layout is rebuilt with rearrangeFlag set. With it,
			// the key flips between the QWERTY and ABC families, always to their lowercase layout.
			if (keyCode == KeypadView.KEY_CODE_REARRANGE) { // 재배열
				this.rearrangeFlag = true;
				if (!this.options.sequentialKey) {
					showKeypadType(this.keypadView.keypadType);
				} else {
					int keypadType = this.keypadView.keypadType;
					if ((keypadType == KeypadView.KEYPAD_TYPE_QWERTY_LOWER) || (keypadType == KeypadView.KEYPAD_TYPE_QWERTY_UPPER)) {
						showKeypadType(KeypadView.KEYPAD_TYPE_ABC_LOWER);
					} else if ((keypadType == KeypadView.KEYPAD_TYPE_ABC_LOWER) || (keypadType == KeypadView.KEYPAD_TYPE_ABC_UPPER)) {
						showKeypadType(KeypadView.KEYPAD_TYPE_QWERTY_LOWER);
					}
				}
			} else if (keyCode == KeypadView.KEY_CODE_MODE_CHANGE) {
				// 특수문자
				if (this.options.disableSymbol) {
					String message = KeypadOptions.decode("");
					if ((this.options.disableSymbolMessage != null) &&
					(this.options.disableSymbolMessage.length() > 0))
						message = this.options.disableSymbolMessage;
					if ((this.alertTitle != null) && (this.alertTitle.length() > 0)) {
						new AlertDialog.Builder(this.context).setTitle(this.alertTitle)
								.setMessage(message)
								.setPositiveButton(Utils.decode(""), new PopupTitledListener(this))
								.show();
					} else {
						new AlertDialog.Builder(this.context).setTitle(message)
								.setPositiveButton(KeypadOptions.decode(""), new PopupListener(this))
								.show();
					}
				} else {
					// The current layout is saved only when leaving a non-symbol layout, so the
					// previous-keypad key returns to it.
					if (this.keypadView.keypadType != KeypadView.KEYPAD_TYPE_SPECIAL) {
						this.options.previousKeypadType = this.keypadView.keypadType;
						showKeypadType(KeypadView.KEYPAD_TYPE_SPECIAL);
					}
				}
			} else if (keyCode == KeypadView.KEY_CODE_PREVIOUS_KEYPAD) { // 이전 자판으로 복귀
				// A previous type of 0 means none was saved yet, so the default layout 5 is used.
				if (this.options.previousKeypadType == 0) {
					this.options.previousKeypadType = 5;
				}
				showKeypadType(this.options.previousKeypadType);
			} else {
				if (this.options.disableSpace && keyCode == KeypadView.KEY_CODE_SPACE) {
					return;
				}
				// currentIdx moves and input(0) is sent only when the character was accepted.
				if (handleKeyInput(key)) {
					if (this.transKeyListenerEx != null) {
						this.currentIdx += 1;
						this.transKeyListenerEx.input(0);
					}
				}
			}
		}
		playKeySound(key);
		refreshInputState();
	}

	/**
	 * From 5 goes to 6, and from 7 to 8, without locking. From 6 or 8, the shift option uses
	 * shiftToggled to lock uppercase or unlock back to lowercase; without the option, they return
	 * to lowercase. Other types are ignored.
	 */
	private void switchKeypadType() {
		int keypadType = this.keypadView.keypadType;
		switch (keypadType) {
			case 5:
				showKeypadType(KeypadView.KEYPAD_TYPE_QWERTY_UPPER);
				break;
			case 6:
				if (this.options.useShiftOption) {
					if (!shiftToggled) {
						shiftToggled = true;
						showKeypadType(KeypadView.KEYPAD_TYPE_QWERTY_UPPER);
					} else {
						shiftToggled = false;
						showKeypadType(KeypadView.KEYPAD_TYPE_QWERTY_LOWER);
					}
				} else {
					showKeypadType(KeypadView.KEYPAD_TYPE_QWERTY_LOWER);
				}
				break;
			case 7:
				showKeypadType(KeypadView.KEYPAD_TYPE_ABC_UPPER);
				break;
			case 8:
				if (this.options.useShiftOption) {
					if (!shiftToggled) {
						shiftToggled = true;
						showKeypadType(KeypadView.KEYPAD_TYPE_ABC_UPPER);
					} else {
						shiftToggled = false;
						showKeypadType(KeypadView.KEYPAD_TYPE_ABC_LOWER);
					}
				} else {
					showKeypadType(KeypadView.KEYPAD_TYPE_ABC_LOWER);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onDrawPopup(KeyButton key) {
		updateVisibleTop();
		hideAllKeys();
		if (key == null)
			return;
		if (this.options.inputLength >= this.options.maxLength)
			return;
		int keyCode = key.keyCode;
		String name = ITranskeyCommon.getKeyLabel(this.keypadView.keypadType, keyCode);
		this.currentImageName = name;

		int keyResId = this.resources.getIdentifier(name, KeypadOptions.decode(""),
				context.getPackageName());
		placeKeyButtons(keyResId, key);
	}

	/**
	 * Changes the hint and the max-length toast text at runtime, and shows the new hint at once if
	 * the input is empty.
	 */
	public void setOption(String hint, String MaxLengthMessage) {
		this.options.hint = hint;
		this.options.maxLengthMessage = MaxLengthMessage;
		refreshInputState();
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void refreshInputState() {
		if (this.options.inputLength == 0) {
			if (this.inputField != null) {
				this.inputField.setHint(this.options.hint);
				this.inputField.setContentDescription(this.options.hint);
			}
			if (this.clearButton != null) {
				if (this.useClearButton) {
					this.clearButton.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			if (this.inputField != null) {
				this.inputField.setHint(blank);
				this.inputField.setContentDescription(this.options.hint);
			}
			if (this.clearButton != null) {
				if (this.useClearButton) {
					this.clearButton.setVisibility(View.VISIBLE);
				}
			}
		}

		// Leaves the space key unchanged if inputLength somehow exceeds maxLength.
		if (this.options.maxLength < this.options.inputLength) {
			return;
		}

		updateSpaceKey();
	}

	/**
	 * The space key is made unclickable only when the input is full and the keypad is not numeric.
	 * For example, maxLength 8 with 8 keys on QWERTY disables it. Otherwise it is made clickable.
	 */
	private void updateSpaceKey() {
		if ((this.keypadView == null) || (this.options == null)) {
			return;
		}

		if ((this.keypadView.keypadType == KeypadView.KEYPAD_TYPE_NUMBER) || (this.options.maxLength != this.options.inputLength)) {
			View spaceKey = this.keypadView.getSpaceKey();
			if (spaceKey != null) {
				spaceKey.setClickable(true);
			}
			return;
		}

		View spaceKey = this.keypadView.getSpaceKey();
		if (spaceKey != null) {
			spaceKey.setClickable(false);
		}
	}

	/**
	 * Runs once per controller. It takes the top of the window's visible frame as visibleTop. When
	 * the frame has a left inset and its top is over 50 px, the top is taken as 0 (for example,
	 * top 80 with left 40 gives 0).
	 */
	private void updateVisibleTop() {
		if (this.visibleTopMeasured) {
			return;
		}
		this.visibleTopMeasured = true;

		Rect rect = new Rect();
		this.window.getDecorView().getWindowVisibleDisplayFrame(rect);
		int frameTop = rect.top;
		int frameLeft = rect.left;

		// 좌측 여백이 있는 화면에서 상단 값이 50을 넘으면 0으로 처리
		if(frameLeft != 0) {
			if(frameTop > 50) { frameTop = 0; }
		}

		this.visibleTop = frameTop;
	}

	/**
	 * Loads the four preview backgrounds that placeKeyButtons picks from. It runs again on every
	 * keypad build.
	 */
	private void loadKeyDrawables() {
		String pkg = context.getPackageName();

		int key = this.resources.getIdentifier(KeypadOptions.decode(""),
				Utils.decode(""), pkg);
		this.popupDrawable = this.resources.getDrawable(key);

		key = this.resources
				.getIdentifier(KeypadOptions.decode(""), Utils.decode(""), pkg);
		this.keyDrawable = this.resources.getDrawable(key);

		key = this.resources.getIdentifier(KeypadOptions.decode(""), Utils.decode(""),
				pkg);
		this.specialKeyDrawable = this.resources.getDrawable(key);

		key = this.resources.getIdentifier(KeypadOptions.decode(""),
				Utils.decode(""), pkg);
		this.enterKeyDrawable = this.resources.getDrawable(key);
	}

	/**
	 * Replaces the keypad: the old one is hidden, a new KeypadView of the requested layout is
	 * built with the current options and the current input count, the container's children are
	 * swapped, and the old view is recycled. Each build also refreshes scaleRate.
	 */
	private void showKeypadType(int keypadType) {
		this.currentKeypadType = keypadType;
		loadKeyDrawables();

		if (this.keypadView != null) {
			this.keypadView.setVisibility(View.INVISIBLE);
		}

		Utils.setReArrangeKeypad(this.context, this.rearrangeKeypad);

		KeypadView oldKeypadView = null;

		if (keypadType == KeypadView.KEYPAD_TYPE_QWERTY_LOWER) {
			oldKeypadView = this.keypadView;
			this.keypadView = new KeypadView(this.context,
					5,
					5, this.options.inputLength, this.options.sequentialKey,
					this.keypadMargin, this.keypadTopMargin, this.keypadHighestTopMargin, this.options.disableSymbol,
					this.options.playButtonSound, this.options.buttonListenerType, this.options.leftRightMargin,
					this.options.useTalkBack, this.options.speakPassword, this.shiftToggled, this.options.language, this.rearrangeFlag, this.suppressAnimation,
					this.numpadUseCancel);

			this.scaleRate = this.keypadView.getScaleRate();
			this.keypadView.setKeypadActionListener(this);
			// Only the lowercase QWERTY build stores its key order buffer into
			// options.keyOrderRefs[0].
			this.options.keyOrderRefs[0] = this.keypadView.keyOrderBuffer;

			this.keypadContainer.removeAllViews();
			this.keypadContainer.addView(this.keypadView);
			recycleView(oldKeypadView);
		} else if (keypadType == KeypadView.KEYPAD_TYPE_QWERTY_UPPER) {
			oldKeypadView = this.keypadView;
			this.keypadView = new KeypadView(this.context, 6,
					5, this.options.inputLength, this.options.sequentialKey,
					this.keypadMargin, this.keypadTopMargin, this.keypadHighestTopMargin, this.options.disableSymbol,
					this.options.playButtonSound, this.options.buttonListenerType, this.options.leftRightMargin,
					this.options.useTalkBack, this.options.speakPassword, this.shiftToggled, this.options.language, this.rearrangeFlag, this.suppressAnimation, this.numpadUseCancel);

			this.scaleRate = this.keypadView.getScaleRate();
			this.keypadView.setKeypadActionListener(this);
			this.keypadContainer.removeAllViews();
			this.keypadContainer.addView(this.keypadView);
			recycleView(oldKeypadView);
		} else if (keypadType == KeypadView.KEYPAD_TYPE_ABC_LOWER) {
			oldKeypadView = this.keypadView;
			this.keypadView = new KeypadView(this.context, 7,
					5, this.options.inputLength, this.options.sequentialKey,
					this.keypadMargin, this.keypadTopMargin, this.keypadHighestTopMargin, this.options.disableSymbol,
					this.options.playButtonSound, this.options.buttonListenerType, this.options.leftRightMargin,
					this.options.useTalkBack, this.options.speakPassword, this.shiftToggled, this.options.language, this.rearrangeFlag, this.suppressAnimation,
					this.numpadUseCancel);

			this.scaleRate = this.keypadView.getScaleRate();
			this.keypadView.setKeypadActionListener(this);
			this.keypadContainer.removeAllViews();
			this.keypadContainer.addView(this.keypadView);
			recycleView(oldKeypadView);
		} else if (keypadType == KeypadView.KEYPAD_TYPE_ABC_UPPER) {
			oldKeypadView = this.keypadView;
			this.keypadView = new KeypadView(this.context, 8,
					5, this.options.inputLength, this.options.sequentialKey,
					this.keypadMargin, this.keypadTopMargin, this.keypadHighestTopMargin, this.options.disableSymbol,
					this.options.playButtonSound, this.options.buttonListenerType, this.options.leftRightMargin,
					this.options.useTalkBack, this.options.speakPassword, this.shiftToggled, this.options.language, this.rearrangeFlag, this.suppressAnimation,
					this.numpadUseCancel);

			this.scaleRate = this.keypadView.getScaleRate();
			this.keypadView.setKeypadActionListener(this);
			this.keypadContainer.removeAllViews();
			this.keypadContainer.addView(this.keypadView);
			recycleView(oldKeypadView);
		} else if (keypadType == KeypadView.KEYPAD_TYPE_SPECIAL) { // 특수문자 자판
			oldKeypadView = this.keypadView;
			this.keypadView = new KeypadView(this.context, 9,
					5, this.options.inputLength, this.options.sequentialKey,
					this.keypadMargin, this.keypadTopMargin, this.keypadHighestTopMargin, this.options.disableSymbol,
					this.options.playButtonSound, this.options.buttonListenerType, this.options.leftRightMargin,
					this.options.useTalkBack, this.options.speakPassword, this.shiftToggled, this.options.language, this.rearrangeFlag, this.suppressAnimation,
					this.numpadUseCancel);

			this.scaleRate = this.keypadView.getScaleRate();
			this.keypadView.setKeypadActionListener(this);
			this.keypadContainer.removeAllViews();
			this.keypadContainer.addView(this.keypadView);
			recycleView(oldKeypadView);
		} else if (keypadType == KeypadView.KEYPAD_TYPE_NUMBER) {
			oldKeypadView = this.keypadView;

			// The number keypad uses a different KeypadView constructor without side margins. Its
			// branch returns early, so rearrangeFlag, visibility and initialKeypadType are left as
			// they were.
			this.keypadView = new KeypadView(this.context,
          4,
          2, this.options.inputLength, this.options.sequentialKey,
          this.options.playButtonSound, this.options.buttonListenerType, this.keypadTopMargin, this.keypadHighestTopMargin,
          this.options.useTalkBack, this.options.speakPassword, this.options.language, this.shiftToggled, this.rearrangeFlag, this.suppressAnimation,
			    this.numpadUseCancel);

			this.scaleRate = this.keypadView.getScaleRate();
			this.keypadView.getScaleRate();
			this.keypadView.setKeypadActionListener(this);
			this.keypadContainer.removeAllViews();
			this.keypadContainer.addView(this.keypadView);
			recycleView(oldKeypadView);
			return;
		}

		// For an unrecognized type no keypad is built, so these lines show the previous keypad
		// again.
		this.rearrangeFlag = false;
		this.keypadView.setVisibility(View.VISIBLE);
		this.options.initialKeypadType = this.keypadView.keypadType;
	}

	/**
	 * Recursively recycles the view and its children, then requests garbage collection.
	 */
	private void recycleView(View view) { RecycleUtils.recursiveRecycle(view);
		System.gc(); }

	/**
	 * Releases any earlier pool before building a new one with 5 streams. soundId stays 0 when the
	 * resource does not exist, which silences playKeySound.
	 */
	private void loadSound(Context context) {
		if (this.soundPool != null) { this.soundPool.release(); }
		this.soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		int resId = this.context.getResources().getIdentifier(Utils.decode(""),
				KeypadOptions.decode(""), context.getPackageName());
		if (resId != 0) {
			this.soundId = this.soundPool.load(context, resId, 1);
		}
	}

	/**
	 * Plays the custom sound only when button sounds are on and a sound was loaded.
	 */
	private void playKeySound(KeyButton key) {
		if (this.options.playButtonSound) {
			if (Global.debug) {
				Utils.decode("");
				KeypadOptions.decode("");
			}
			if (this.soundId != 0) {
				this.soundPool.play(this.soundId, 1.0F, 1.0F, 0, 0, 1.0F);
			}
		}
	}

	/**
	 * Plays the view's system click only when custom sounds are off, so a character key produces
	 * one sound or the other.
	 */
	private void playClickSound(KeyButton key) {
		if (!this.options.playButtonSound) {
			if (Global.debug) {
				KeypadOptions.decode("");
				Utils.decode("");
			}
			key.playSoundEffect(SoundEffectConstants.CLICK);
		}
	}

	private SoundPool soundPool;
	private int soundId;

	/**
	 * Returns a character from 33 to 125 (nextInt(93) + 33). If the SecureRandom algorithm is
	 * unavailable it returns the zero character. The keycode argument is not used.
	 */
	private char randomChar(int keycode) {
		try {
			SecureRandom rand = SecureRandom.getInstance(Utils.decode(""));
			return (char) (rand.nextInt(93) + 33);
		} catch (NoSuchAlgorithmException e) {
			if (Global.debug) {
				KeypadOptions.decode("");
				e.getStackTrace().toString();
			}
		}
		return 0;
	}

	/**
	 * Removes every mark and the cursor pair from the input row, and resets the cipher blocks, the
	 * count and the random text.
	 */
	public void ClearAllData() {
		int count = this.inputLayout.getChildCount();
		if (count > 0) {
			this.inputLayout.removeAllViews();
		}
		this.options.cipherData = null;
		this.options.inputLength = 0;
		this.options.keypadText = "";

		refreshInputState();
	}

	/**
	 * Acts only when a transKeyListener is registered and the clicked id is the clear button's. It
	 * then clears input, the pending hide and any toast, puts the cursor back, and reports
	 * input(2).
	 */
	@Override
	public void onClick(View v) {
		if ((this.transKeyListener != null) &&
		(this.clearButton != null) &&
		(v.getId() == this.clearButton.getId())) {
			if (this.navImageView != null) { this.navImageView.setImageDrawable(null); }
			if (this.toast != null) { this.toast.cancel(); }

			this.handler.removeCallbacks(this.hideRunnable);
			ClearAllData(); // 버튼 클릭 초기화
			resumeCursor();
			refreshInputState();

			if (this.transKeyListenerEx != null) {
				this.currentIdx += 1;
				this.transKeyListenerEx.input(2);
			}
		}
	}

	/**
	 * The default message is minLength joined with a decoded suffix. A non-empty custom message
	 * replaces it. With a title, the message becomes the body; otherwise it is the title.
	 */
	private void showMinLengthAlert() {
		String message = this.options.minLength + Utils.decode("");
		if ((this.options.minLengthMessage != null) && (this.options.minLengthMessage.length() > 0)) {
			message = this.options.minLengthMessage;
		}

		if ((this.alertTitle != null) && (this.alertTitle.length() > 0)) {
			new AlertDialog.Builder(this.context).setTitle(this.alertTitle)
					.setMessage(message)
					.setPositiveButton(KeypadOptions.decode(""), new AlertTitledListener(this))
					.show();
		} else {
			new AlertDialog.Builder(this.context).setTitle(message)
					.setPositiveButton(Utils.decode(""), new AlertListener(this)).show();
		}
	}

	/**
	 * Fills the result Intent. mTK_cipherData holds the cipher hex; mTK_cipherDataEx holds the
	 * encrypted prefix plus that hex; mTK_cipherDataExPadding holds the same built over the hex
	 * padded to maxLength blocks; mTK_dummyData holds the random text; mTK_secureKey holds the key
	 * bytes; mTK_dataLength holds the count; mTK_secureData holds a decoded prefix, the key hex
	 * and the cipher hex.
	 */
	private void putCipherExtras(Intent intent) {
		if (this.options.keypadText.length() > 0) {
			String cipherHex = TransKeyCipher.asHexString(this.options.cipherData);
			intent.putExtra("mTK_cipherData", cipherHex);

			byte[] key = this.cipher.getSecureKey();
			String encryptedHex = TransKeyCipher.asHexString(CipherUtil.encrypt(cipherHex.toLowerCase(), key, 16));
			// This is stored before the padding loop below extends cipherHex, so this extra always
			// holds the unpadded value.
			intent.putExtra("mTK_cipherDataEx", encryptedHex + cipherHex);

			//padding
			if (this.options.inputLength > 0 && this.options.inputLength < this.options.maxLength) {
				// 패딩 생성개수 확인
				for (int i = 0, j = this.options.maxLength - this.options.inputLength; i < j; i++) {
					byte tempBuffer[] = new byte[16];
					//앞부분은 0처리
					tempBuffer[0] = 0x00;
					tempBuffer[1] = 0x00;
					try {
						SecureRandom rand = SecureRandom.getInstance(KeypadOptions.decode(""));
						byte[] tempRandom = new byte[14];
						rand.nextBytes(tempRandom);
						System.arraycopy(tempRandom, 0, tempBuffer, 2,
								14);
					} catch (NoSuchAlgorithmException e) {
						SecureRandom rand = new SecureRandom();
						byte[] tempRandom = new byte[14];
						rand.nextBytes(tempRandom);
						System.arraycopy(tempRandom, 0, tempBuffer, 2,
								14);
						e.printStackTrace();
					}
					String padding = Utils.byteArrayToHex(this.cipher.encryptData(tempBuffer, 16));
					cipherHex = cipherHex + padding;
				}
			}

			encryptedHex = TransKeyCipher.asHexString(CipherUtil.encrypt(cipherHex.toLowerCase(), key, 16));
			intent.putExtra("mTK_cipherDataExPadding", encryptedHex + cipherHex);

			intent.putExtra("mTK_dummyData", this.options.keypadText);
			intent.putExtra("mTK_secureKey", this.cipher.getSecureKey());

			intent.putExtra("mTK_dataLength", this.options.inputLength);

			StringBuffer sb = new StringBuffer();
			sb.append(Utils.decode("")).append(TransKeyCipher.asHexString(this.cipher.getSecureKey()))
					.append(TransKeyCipher.asHexString(this.options.cipherData));
			String secureData = sb.toString();
			intent.putExtra("mTK_secureData", secureData);

			// In common-key mode, the device hash is also encrypted under the secure key and sent
			// along with its encrypted form.
			if (this.options.commonKeyMode == 1) {
				String id = getCommonKey();

				encryptedHex = TransKeyCipher.asHexString(CipherUtil.encrypt(id.toLowerCase(), key, 16));
				secureData = encryptedHex + id;

				intent.putExtra("", id);
				intent.putExtra("", secureData);
			}
		} else {
			// With nothing typed, the cipher extras carry blank and the count is 0. The key is
			// still sent, and no padded extra is added.
			intent.putExtra("mTK_cipherData", blank);

			intent.putExtra("mTK_secureKey", this.cipher.getSecureKey());

			intent.putExtra("mTK_dummyData", blank);

			intent.putExtra("mTK_dataLength", 0);

			intent.putExtra("mTK_secureData", blank);

			intent.putExtra("mTK_cipherDataEx", blank);

			if (this.options.commonKeyMode == 1) {
				byte[] key = this.cipher.getSecureKey();
				String id = getCommonKey();

				String encryptedHex = TransKeyCipher.asHexString(CipherUtil.encrypt(id.toLowerCase(), key, 16));
				String secureData = encryptedHex + id;

				intent.putExtra("", id);
				intent.putExtra("", secureData);
			}
		}
	}

	/**
	 * Device hash from ITranskeyCommon, used only in common-key mode.
	 */
	private String getCommonKey() { return ITranskeyCommon.getDeviceHash(context); }

	/**
	 * Hides every child of keypadLayout, which are the preview views. placeKeyButtons makes the
	 * reused ones visible again.
	 */
	private void hideAllKeys() {
		int count = this.keypadLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = this.keypadLayout.getChildAt(i);

			child.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * An empty or null prefix gives blank. Otherwise the prefix gets a decoded suffix and is put
	 * in front of navigation image names.
	 */
	public void setCustumNaviImagePrefix(String prefix) {
		if ((prefix == null) || (prefix.length() == 0)) {
			this.navImagePrefix = blank;
		} else {
			this.navImagePrefix = (prefix + Utils.decode(""));
		}
	}

	/**
	 * Stores the vertical offset added to preview positions. A nonzero value also turns off
	 * previews on the number keypad.
	 */
	public void setHeightOnKeypress(int height) {
		if(Global.debug){
			Utils.decode("");
			new StringBuilder().insert(0, KeypadOptions.decode("")).append(height)
					.append(Utils.decode("")).append(this);
		}
		this.heightOnKeypress = height;
	}

	private int getHeightOffset() {
		return this.heightOnKeypress;
	}

	@SuppressLint("NewApi")
	private void startSlideOutAnimation(ViewGroup targetView) {
		if ((this.useKeypadAnimation) && (!this.suppressAnimation)) {
			AnimationSet set = new AnimationSet(true);
			Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);
			animation.setDuration(300L);
			set.addAnimation(animation);
			targetView.startAnimation(set);
		}
	}

	@SuppressLint("NewApi")
	private void startSlideInAnimation(ViewGroup targetView) {
		if ((this.useKeypadAnimation) && (!this.suppressAnimation)) {
			AnimationSet set = new AnimationSet(true);
			Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
			animation.setDuration(300L);
			set.addAnimation(animation);
			targetView.startAnimation(set);
		}
	}

    /**
     * False until a keypad has been built. After that, it follows KeypadView.isShown, which also
     * considers the parent views.
     */
    public boolean isShown() { if (this.keypadView != null) { return this.keypadView.isShown(); } return false; }

	/**
	 * Stored and applied at once. showKeypadType applies it again on every build, while
	 * finishTransKey sets Utils back to true without changing this field.
	 */
	public void setReArrangeKeapad(boolean flag) {
		this.rearrangeKeypad = flag;
		Utils.setReArrangeKeypad(this.context, flag);
	}
}
