/*
 * Builds the help screen from the help XML resource, adding a view for each title, title2, text
 * and equation tag in document order. When an example equation is tapped, it is returned to the
 * caller as the activity result.
 */
package com.calvira.balancer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

public class HelpActivity extends Activity {
    /**
     * Set in onCreate before dpToPx is first used.
     */
    static float density = 1.0f;

    static int dpToPx(float dp){
        // Rounds to the nearest pixel. For example, density 2.75 times 10 dp is 27.5, which gives
        // 28.
        return (int) (density * dp + 0.5f);
    }

    /**
     * Returns the equation under the extra "equation" with RESULT_OK.
     * MainActivity.onActivityResult writes it into the focused field.
     */
    private class EquationPickListener implements View.OnClickListener{

        String equation;

        EquationPickListener(String equation){
            this.equation = equation;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("equation", equation);
            HelpActivity.this.setResult(RESULT_OK, intent);
            HelpActivity.this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        density = getResources().getDisplayMetrics().density;

        TextView title = findViewById(R.id.title);
        LinearLayout helpText = findViewById(R.id.helptext);
        XmlResourceParser xmlParser = getResources().getXml(R.xml.help);

        int dp10 = dpToPx(10);
        // One params object is shared by all generated text rows, each with a 10 dp bottom gap.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, dp10);

        LayoutInflater inflater = LayoutInflater.from(this);
        try {
            // Only start tags are handled. nextText reads the element's text and leaves the parser
            // on its end tag, and the loop's next() moves past it.
            for (int eventType = xmlParser.getEventType();
                 eventType != XmlPullParser.END_DOCUMENT;
                 xmlParser.next(), eventType = xmlParser.getEventType()) {
                if (eventType != XmlPullParser.START_TAG)
                    continue;

                switch (xmlParser.getName()) {
                    case "title":
                        title.setText(xmlParser.nextText());
                        break;
                    case "title2": {
                        String head = xmlParser.nextText();
                        TextView text = new TextView(this);
                        text.setText("\n【" + head + "】");
                        text.setTextSize(18);
                        text.setLayoutParams(layoutParams);
                        helpText.addView(text);
                        break;
                    }
                    case "text": {
                        String desc = xmlParser.nextText();
                        TextView text = new TextView(this);
                        text.setText("　　" + desc);
                        text.setTextSize(18);
                        text.setLayoutParams(layoutParams);
                        helpText.addView(text);
                        break;
                    }
                    case "equation": {
                        String equation = xmlParser.nextText();
                        // Inflated with no parent, so addView supplies default layout params.
                        // setText here takes the String overload.
                        EquationView equationView = (EquationView) inflater.inflate(
                                R.layout.equation_help, null);
                        equationView.setText(equation);
                        equationView.setOnClickListener(new EquationPickListener(equation));

                        helpText.addView(equationView);
                        break;
                    }
                }
            }

            // A blank row at the end pads the bottom of the list.
            TextView pad = new TextView(this);
            pad.setText(" ");
            pad.setTextSize(18);
            pad.setLayoutParams(layoutParams);
            helpText.addView(pad);
        } catch (Exception e) {
            e.printStackTrace();
        }
        xmlParser.close();
    }
}
