package kr.go.velmerel.app.android.plugins.login;

/**
 * Class : 로그인 타입
 */
public enum LoginType {
    /**
     * A new value needs its own case in HrdLoginTypeControlView.changeLoginType.
     */
    PERSON, // 개인
    COMPANY,    // 사업주
    TRAINING,   // 훈련기관
}
