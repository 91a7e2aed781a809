/*
 * Shows a dimmed, non-cancelable agreement dialog whose text comes from a string resource, turning
 * up to two titles marked with 《》 or [] into links that open ProtocolDetailActivity, the first
 * with true and the last with false. The agree button closes the dialog and then notifies the
 * listener; the cancel button only notifies it, leaving dismissal to the caller.
 */
package com.obtazo.airburn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class AgreementDialog
{
    public static void startDialog(final Activity context, final AgreementDialogClickListener listener)
    {
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.dialog).create();

        // show comes first so that the layout set on the window below replaces the dialog's own
        // content rather than being overwritten when that content is installed.
        dialog.show();
        // Back presses and outside taps do nothing, so agree is the only button here that closes
        // the dialog.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null)
        {
            window.setContentView(R.layout.dialog_intimate);
            window.setGravity(Gravity.CENTER);

            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Assigning flags replaces every existing window flag with dim-behind alone.
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lp.dimAmount = 0.35f;

            window.setAttributes(lp);

            final TextView tv1 = (TextView) window.findViewById(R.id.tv_1);
            Button bt_cancel = (Button) window.findViewById(R.id.tv_cancel);
            Button bt_agree = (Button) window.findViewById(R.id.bt_agree);
            final int linkColor = context.getColor(R.color.themecolor);
            bt_cancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onDialogCancelClick();
                }
            });

            bt_agree.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.cancel();
                    listener.onDialogAgreeClick();
                }
            });

            String agreement = context.getString(R.string.agreement_str);
            // The resource marks line breaks with the two characters /n; each piece gets a real
            // newline after it, so "A/nB" becomes "A\nB\n".
            String[] ss = agreement.split("/n");
            String content = "";
            for (String s : ss)
            {
                if (content.equals(""))
                {
                    content = s + "\n";
                }
                else
                {
                    content += s + "\n";
                }
            }
            tv1.setText(content);

            SpannableStringBuilder ssb = new SpannableStringBuilder();
            // The builder holds the text with every square bracket removed, while the indexes
            // below are searched in content, which still has them, so bracketed ranges are shifted
            // to match.
            ssb.append(content.replaceAll("\\[", "").replaceAll("\\]", ""));
            int st = content.indexOf("《");
            int en = content.indexOf("》");
            if (st == -1)
            {
                st = content.indexOf("[");
                en = content.indexOf("]");
            }
            if (st != -1)
            {
                // With brackets, st already equals the title's first index in the builder, and its
                // last character sits at en - 2; for "[ab] and [cd]", st 0 and en 3 give a span
                // from 0 to 2, covering "ab".
                if (content.charAt(st) == '[')
                {
                    en = en - 2;
                    // Dropping the first pair keeps the last-pair positions below shifted the same
                    // way as in the builder: in the example the second pair is found at 7 and 10,
                    // and the span covers 7 to 9, "cd".
                    content = content.replaceFirst("\\[", "").replaceFirst("\\]", "");
                }

                ClickableSpan span = new ClickableSpan()
                {
                    @Override
                    public void onClick(View widget)
                    {
                        Intent toYiJian = ProtocolDetailActivity.getIntent(context, true);
                        context.startActivity(toYiJian);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds)
                    {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        ds.setColor(linkColor);
                    }
                };

                // The end index is exclusive, hence en + 1; with 《》 the span includes the marks
                // themselves.
                ssb.setSpan(span, st, en + 1, 0);
            }

            st = content.lastIndexOf("《");
            en = content.lastIndexOf("》");
            if (st == -1)
            {
                st = content.lastIndexOf("[");
                en = content.lastIndexOf("]");
            }
            if (st != -1)
            {
                if (content.charAt(st) == '[')
                {
                    en = en - 2;
                }

                ClickableSpan span = new ClickableSpan()
                {
                    @Override
                    public void onClick(View widget)
                    {
                        Intent toYinSi = ProtocolDetailActivity.getIntent(context, false);
                        context.startActivity(toYinSi);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds)
                    {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        ds.setColor(linkColor);
                    }
                };
                ssb.setSpan(span, st, en + 1, 0);
            }
            // Without LinkMovementMethod the spans would draw in the link color but not receive
            // taps.
            tv1.setMovementMethod(LinkMovementMethod.getInstance());
            tv1.setText(ssb, TextView.BufferType.SPANNABLE);
        }
    }

    public interface AgreementDialogClickListener
    {
        void onDialogAgreeClick();

        void onDialogCancelClick();
    }
}
