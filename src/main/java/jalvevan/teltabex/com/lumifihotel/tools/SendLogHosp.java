/*
 * Activity that shows a send button and, when it is pressed, mails a crash report and then closes
 * itself. The report is built from the intent's error extras plus device and app version details.
 * With no usable error extra, it shows a toast and closes without sending.
 */
package jalvevan.teltabex.com.lumifihotel.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.teltabex.hospitality.R;

public class SendLogHosp extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.send_log);

        Button sendButton = (Button) findViewById(R.id.send_butt);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLogEmail();
            }
        });
    }


    private String buildErrorReport() {
        String errorLogTrace = null;

        try {
            // The error extra is required; if it is missing or empty there is nothing to report,
            // and sendLogEmail shows a toast.
            errorLogTrace = getIntent().getStringExtra("error");

            if (errorLogTrace == null)
                return null;

            if (errorLogTrace.isEmpty())
                return null;
        } catch (Exception e) {
           return null;
        }
        String deepErrorLogTrace = null;

        try {
            // deep_error is optional and is added to the report only when present.
            deepErrorLogTrace = getIntent().getStringExtra("deep_error");
        } catch (Exception e) {
        }

        PackageManager pm = getPackageManager();
        PackageInfo info = null;

        try {
            // If the package lookup fails, info stays null and the version line reads (null).
            info = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        String model = Build.MODEL;

        // The manufacturer is prepended unless the model already starts with it; for example,
        // manufacturer Acme and model Tab 7 give Acme Tab 7, while a model of Acme Tab 7 is kept
        // as it is.
        if (!model.startsWith(Build.MANUFACTURER))
            model = Build.MANUFACTURER + " " + model;

        String summary = "Android version: " + Build.VERSION.SDK_INT + "\n";
        summary += "Device: " + model + "\n";

        summary += "App version: " + (info == null ? "(null)" : info.versionCode) + "\n";
        summary += "Stack trace: " + errorLogTrace + "\n";

        if (deepErrorLogTrace != null)
            summary += "Stack trace ...: " + deepErrorLogTrace + "\n";

        return summary;
    }

    private void sendLogEmail() {
        String errorReport = buildErrorReport();

        if (errorReport == null) {
            Toast.makeText(this, "Could not retrieve stacktrace", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("plain/text");
        // ACTION_SENDTO with a mailto: URI limits the handlers to mail apps.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"crash-reports@mail.example"});  // Primary recipient.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Brightway log file");
        emailIntent.putExtra(Intent.EXTRA_TEXT, errorReport);

        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            // With no mail app a toast is shown, and the activity still finishes below.
            Toast.makeText(this, "No email app found", Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
