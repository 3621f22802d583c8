package jalvevan.teltabex.com.lumifihotel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that reports Back pressed while its keyboard is up, before the keyboard takes it.
 */
public class EditTextBackEvent extends EditText {

    private ImeBackListener onImeBack;

    public EditTextBackEvent(Context context) {
        super(context);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The key still goes on to close the keyboard after the listener has run.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (onImeBack != null) {
                onImeBack.onImeBack(this, this.getText().toString());
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnEditTextImeBackListener(ImeBackListener listener) {
        onImeBack = listener;
    }

    public interface ImeBackListener {
        void onImeBack(EditTextBackEvent ctrl, String text);
    }
}
