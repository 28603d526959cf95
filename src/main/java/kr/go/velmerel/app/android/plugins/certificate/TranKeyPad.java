package kr.go.velmerel.app.android.plugins.certificate;

import android.content.Context;
import android.content.Intent;

import com.quarira.transkey.TransKeyActivity;

/**
 * Builds the launch intent for the TransKey secure keypad used to enter the certificate password.
 */
public class TranKeyPad {
	private static final int KEY_PAD_TYPE = 5;														//< 키패드 타입
	private static final int TEXT_TYPE = 2;															//< 입력 타입
	private static final String LABEL = "인증서 비밀번호 입력";											//< 키패드 이름
	private static final boolean USE_ATM_MODE = false;												//< ATM 모드 사용 여부
	private static final int MAX_LENGTH = 50;														//< 최대 문자 수
	private static final String MAX_LENGTH_TEXT = "50자리까지 입력 가능합니다.";							//< 최대 문자 수 메세지
	private static final int MIN_LENGTH = 8;														//< 최소 문자 수
	private static final String MIN_LENGTH_TEXT = "8자리 이상 입력해야 합니다.";							//< 최소 문자 수 메세지
	private static final String HINT = "인증서 비밀번호를 입력하세요";									//< 힌트
	private static final int LINE3PADDING = 5;														//< 라인3의 패딩
	private static final int REDUCE_RATE = 20;														//< 입력 문자 축소 비율
	
	
	/**
	 * rand is passed to the keypad as its PBKDF random key, together with mTK_cryptType 1.
	 */
	public static Intent getIntentParam(Context context, byte[] rand) {
		Intent tk = new Intent(context, TransKeyActivity.class);
		
		tk.putExtra("mTK_keypadType", KEY_PAD_TYPE);
		tk.putExtra("mTK_inputType", TEXT_TYPE);
		tk.putExtra("mTK_label", LABEL);
		tk.putExtra("mTK_disableSpace", false);
		// The accepted length is 8 to 50 characters; the two messages repeat these numbers and
		// must change with them.
		tk.putExtra("mTK_maxLength", MAX_LENGTH);
		tk.putExtra("mTK_maxLengthMessage", MAX_LENGTH_TEXT);
		tk.putExtra("mTK_minLength", MIN_LENGTH);
		tk.putExtra("mTK_minLengthMessage", MIN_LENGTH_TEXT);
		tk.putExtra("mTK_cryptType", 1);
		tk.putExtra("mTK_Pbkdf_randkey", rand);
		tk.putExtra("mTK_setHint", HINT);
		tk.putExtra("mTK_setHintTextSize", 0);
		tk.putExtra("mTK_showCursor", false);
		tk.putExtra("mTK_Use_ClearButton", false);
		tk.putExtra("mTK_NumpadUseCancelBtn", true);
		tk.putExtra("mTK_SetEditCharReduceRate", REDUCE_RATE);
		tk.putExtra("mTK_disableSymbol", false);
		tk.putExtra("mTK_disableSymbolMessage", "심볼키는 사용할 수 없습니다.");
		tk.putExtra("mTK_UseTalkBack", false);		// 톡백 기능 false
		tk.putExtra("mTK_Prevent_Capture", false); 	// 화면캡쳐방지 false
		tk.putExtra("mTK_Hide_Timer_Delay", 6); 	// 숨김 지연 시간 6
		
		tk.putExtra("mTK_Use_Keypad_Animation", false);	// 키패드 애니메이션 false
		tk.putExtra("mTK_Use_ATM_Mode", USE_ATM_MODE);		// ATM 모드 사용

		return tk;
	}
}
