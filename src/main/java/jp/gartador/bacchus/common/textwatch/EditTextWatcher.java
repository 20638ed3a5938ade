package jp.gartador.bacchus.common.textwatch;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * Forwards each TextWatcher callback to an overridable hook, passing the watched EditText so one
 * subclass can tell which field changed. The context argument is not kept.
 */
public class EditTextWatcher implements TextWatcher {


    //該当のテキストボックスViewオブジェクト
    private EditText editText;


    /**
     * コンストラクタ
     * @param context　テキストボックスが配置されたActivity
     * @param target テキストオブジェクト
     */
    public EditTextWatcher(Context context, EditText target) {

        //対象のテキストボックスを保持する
        editText = target;

    }

    /**
     * テキストが変更された事の検知リスナー
     * @param editable
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // 処理後のフック処理を呼び出し
        afterTextHook(editText, editable);
    }

    /**
     * 後処理用フック
     * @param editable
     */
    public void afterTextHook(View view, Editable editable) {

    }

    /**
     * As in TextWatcher: i is the start, i1 is the number of characters about to be replaced, and
     * i2 is the length of the new text.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        //編集開始前のフック処理
        beforeTextHook(editText, charSequence, i, i1, i2);
    }

    /**
     * 前処理用フック
     * @param charSequence
     * @param i
     * @param i1
     * @param i2
     */
    public void beforeTextHook(View view, CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Here i is the start, i1 is the number of old characters that were replaced, and i2 is the
     * number of new characters.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        //編集中のフック処理
        onTextChangedHook(editText, charSequence, i, i1, i2);

    }

    /**
     * 編集中のフック処理
     * @param view
     * @param charSequence
     * @param i
     * @param i1
     * @param i2
     */
    public void onTextChangedHook(View view, CharSequence charSequence, int i, int i1, int i2) {

    }


}
