package ru.dorlenix.check;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Holds at most one dialog at a time, either the menu or the password form. It is bound to the
 * session that was current when the menu was opened.
 */
final class AccountMenu {
    private final MainActivity screen;
    private final AuthController auth;
    private AlertDialog dialog;
    private AuthSession owner;
    private EditText current, replacement, repeat;
    private TextView error;
    AccountMenu(MainActivity screen, AuthController auth) {
        this.screen = screen;this.auth = auth;}
    boolean isOpen(){return dialog != null && dialog.isShowing();}
    void open(){
        if(auth.session == null || isOpen()) return;
        // The session is captured here so that callbacks and render() can tell when it has changed
        // since the menu was opened.
        owner = auth.session;
        // Each button checks the captured session again, so a menu left over from an earlier
        // session cannot log out or open the form.
        dialog = new AlertDialog.Builder(screen).setTitle("Меню")
                .setPositiveButton("Сменить пароль",(d,w)->{d.dismiss(); if(owner == auth.session && owner != null) passwordForm();})
                .setNegativeButton("Выйти",(d,w)->{d.dismiss(); if(owner == auth.session && owner != null) screen.logout();}).create();
        dialog.show(); render();}
    private EditText field(LinearLayout panel, String hint){
        EditText value = new EditText(screen);
        // Save is disabled so that typed passwords are not kept in the saved view state.
        value.setSingleLine(true); value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); value.setSaveEnabled(false); value.setHint(hint); panel.addView(value); return value;}
    private void passwordForm(){
        LinearLayout panel = new LinearLayout(screen); panel.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels. For example, density 2.0 gives 40 px.
        int dp = Math.round(20*screen.getResources().getDisplayMetrics().density); panel.setPadding(dp,0,dp,0);
        current = field(panel,"Текущий пароль"); replacement = field(panel,"Новый пароль"); repeat = field(panel,"Повторите новый пароль");
        error = new TextView(screen); error.setTextColor(screen.getColor(R.color.error)); error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); panel.addView(error);
        ScrollView scroll = new ScrollView(screen); scroll.addView(panel);
        AlertDialog form = new AlertDialog.Builder(screen).setTitle("Сменить пароль").setView(scroll).setNegativeButton("Отмена",null).setPositiveButton("Сохранить",null).create();
        // The click listener is set after show() and replaces the builder's listener, so the form
        // stays open when validation fails. On dismiss, fields are cleared only if this form is
        // still the current dialog.
        dialog = form; form.setOnDismissListener(d->{if(dialog == form) clearFields();}); form.show(); form.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->submit()); render();}
    private void submit(){
        // Does nothing once the session has changed, or while a change is already running.
        if(owner != auth.session || auth.changingPassword) return;
        String currentText = current.getText().toString(), nextText = replacement.getText().toString();
        // Checks run in order (current, new, repeat) and stop at the first field with an error.
        try { AuthProtocol.validatePassword(currentText); } catch(AuthException ex){current.setError(ex.getMessage()); return;}
        try { AuthProtocol.validatePassword(nextText); } catch(AuthException ex){replacement.setError(ex.getMessage()); return;}
        if(!nextText.contentEquals(repeat.getText())){repeat.setError("Новые пароли не совпадают"); return;}
        // The result stays bound to the captured session.
        error.setText(""); auth.changePassword(owner,currentText,nextText);}
    void render(){
        // Runs in this order: a session change closes, a success closes once, then enabled states,
        // then any pending error shown once.
        if(owner != auth.session) close();
        if(auth.passwordChanged){auth.passwordChanged=false; close(); screen.telematicsNotice("Пароль изменён");}
        // A null current field means the menu, not the form, is showing.
        if(isOpen()) if(current == null){dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(screen.canLogout());}
        else {boolean enabled=!auth.changingPassword; current.setEnabled(enabled); replacement.setEnabled(enabled); repeat.setEnabled(enabled);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled); dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(enabled); dialog.setCancelable(enabled);}
        AuthException ex=auth.passwordError; if(ex == null) return; auth.passwordError=null;
        // A wrong current password is shown on that field. Other errors go to the form's text, or
        // to a notice when the form is closed.
        if(isOpen() && current != null) if(ex.code.equals("CURRENT_PASSWORD_INCORRECT")){current.requestFocus(); current.setError(ex.getMessage());} else error.setText(ex.getMessage());
        else screen.telematicsNotice(ex.getMessage());}
    private void clearFields(){
        if(current == null) return;
        // Text is wiped from the edit buffers before the references are dropped.
        current.getText().clear(); replacement.getText().clear(); repeat.getText().clear();
        current = null; replacement = null; repeat = null; error = null;}
    /**
     * Fields are cleared before dismiss, so the dismiss listener finds nothing to clear.
     */
    void close(){clearFields(); if(dialog != null) dialog.dismiss(); dialog = null; owner = null;}
}
