package it.qbit.televideo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.webkit.JsPromptResult;
import android.widget.EditText;

/**
 * The page's own prompt(), for messages that are no command: the message above a number field
 * filled with defaultValue. OK confirms the typed text; Cancel and the back key cancel.
 */
public class PromptDialog extends AlertDialog {

  public PromptDialog(Context context, String message, final JsPromptResult result, String defaultValue) {
    super(context);
    // The root of number_dialog must be an EditText, or this cast throws.
    final EditText input = (EditText) LayoutInflater.from(context).inflate(R.layout.number_dialog, null);
    input.setText(defaultValue);
    setMessage(message);
    setView(input);
    setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), new OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // The field is read at click time, so the user's edits count, not defaultValue.
        result.confirm(input.getText().toString());
      }
    });
    setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), new OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        result.cancel();
      }
    });
    // The back key cancels without any button. Without this listener the prompt result would never
    // be answered.
    setOnCancelListener(new OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        result.cancel();
      }
    });
  }
}
