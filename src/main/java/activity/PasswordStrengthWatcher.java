/*
 * Scores a password field and marks errors through each view's selected state after every edit.
 * The constructor registers this one watcher on both the password view and the confirmation view,
 * so typing in either one re-scores the password and compares the pair again. setRules chooses
 * which character classes are mandatory and whether an empty password counts as an error;
 * onTextChanged applies them through evaluateStrength.
 */
package activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordStrengthWatcher implements TextWatcher {
    private boolean strictMode = false;

    private boolean requireLetter = false, requireMixedCase = false,
        requireDigit = false, requireSymbol = false;

    private final TextView passwordView;
    private final TextView confirmView;

    public PasswordStrengthWatcher(TextView passwordView, TextView confirmView) {
        this.passwordView = passwordView;
        this.confirmView = confirmView;

        passwordView.addTextChangedListener(this);
        confirmView.addTextChangedListener(this);
    }

    /**
     * 密码强度状态码
     * 0: 空密码
     * 1: 过短（少于 8 位）
     * 2: 过长
     * 3: 密码强度需提高
     * 4: 密码强度良好
     * 5: 密码强度优
     */
    public int evaluateStrength() {
        String str = passwordView.getText().toString();
        if (str.isEmpty()) {
            return 0;
        }

        // 密码长度：
        // < 8    不合格
        // > 32   过长
        if (str.length() < 8) {
            return 1;
        } else if (str.length() > 32) {
            return 2;
        }

        Matcher matcher;
        int code = 0;

        // 数字
        matcher = Pattern.compile("[0-9]+").matcher(str);
        boolean containDigit = matcher.matches() || matcher.find();

        // 小写字母
        matcher = Pattern.compile("[a-z]+").matcher(str);
        boolean containLowerLetter = matcher.matches() || matcher.find();
        // Lowercase, uppercase and symbols each add one point here; digits are counted only after
        // the mandatory-class checks, which leaves the final total the same.
        if (containLowerLetter)
            code++;

        // 大写字母
        matcher = Pattern.compile("[A-Z]+").matcher(str);
        boolean containUpperLetter = matcher.matches() || matcher.find();
        if (containUpperLetter)
            code++;

        // 标点字符
        boolean containSymbol;
        // Anything other than an ASCII letter or digit, including spaces and non-Latin letters,
        // counts as a symbol.
        matcher = Pattern.compile("[^0-9a-zA-Z]+").matcher(str);
        containSymbol = matcher.matches() || matcher.find();
        if (containSymbol)
            code++;

        boolean containLetter = containLowerLetter || containUpperLetter;

        // 启用了对应规则时，不满足条件的密码返回 3
        if (requireLetter && !containLetter) {
            return 3;
        } else if (requireMixedCase && (!containLowerLetter || !containUpperLetter)) {
            return 3;
        } else if (requireDigit && !containDigit) {
            return 3;
        } else if (requireSymbol && !containSymbol) {
            return 3;
        }

        // 取出符号种类，即满足一种条件便加一分，最后根据分数判断密码是否安全
        if (containDigit)
            code++;

        // 字符种类少于两种视为强度不足
        if (code < 2) {
            return 3;
        }

        if (code < 3) {
            return 4;
        }

        return 5;
    }

    public void setRules(boolean strictMode, boolean requireLetter, boolean requireMixedCase, boolean requireDigit, boolean requireSymbol) {
        this.strictMode = strictMode;
        this.requireLetter = requireLetter;
        this.requireMixedCase = requireMixedCase;
        this.requireDigit = requireDigit;
        this.requireSymbol = requireSymbol;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        final String inputPassword = passwordView.getText().toString();
        final String inputConfirm = confirmView.getText().toString();

        final int passwordStrength = evaluateStrength();
        final boolean passwordRejected =
                passwordStrength == 1 || passwordStrength == 2 || passwordStrength == 3;

        // Selected marks an error; only strict mode also flags an empty password, which otherwise
        // scores 0 and is not counted as rejected.
        passwordView.setSelected(this.strictMode
                ? passwordRejected || passwordStrength == 0
                : passwordRejected);

        // The confirmation view is flagged whenever the two texts differ, including when only one
        // of them is empty.
        confirmView.setSelected(!inputPassword.equals(inputConfirm));
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
