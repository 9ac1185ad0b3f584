/*
 * Base screen for a forum form. onCreate fixes the module from the intent and wires the submit
 * button. Each click calls prepareCall on the main thread to read the fields and runs the returned
 * call in a new SubmitTask. The button is disabled while the task runs. Back on the main thread, a
 * success runs onSuccess and finishes the screen; anything else shows a toast with the server's
 * message or a standard one.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.world.news.latest_news.R;

import java.util.concurrent.Callable;

import app.core.api.ForumHelper;
import app.core.helper.ErrorReporter;
import app.core.util.BackgroundTask;

/**
 * A form whose button sends one call to the forum server (ARG_MODULE_ID): a success runs
 * onSuccess and finishes, a failure shows the server's message. The form is forum_compose unless
 * a subclass gives another.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;

    public int getLayoutId() {
        return R.layout.forum_compose;
    }

    public int getSubmitButtonId() {
        return R.id.send;
    }

    /**
     * Reads the form on the main thread and returns the call to make off it.
     */
    public abstract Callable<ForumHelper.ActionResult> prepareCall();

    /**
     * Result 1 tells the screen that started this one to reload.
     */
    public void onSuccess() {
        setResult(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        appContext = (ApplicationContext) getApplicationContext();
        // Without ARG_MODULE_ID the module manager's default is used. The chosen module is also
        // made current for the calls that follow.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", appContext.moduleManager.getDefaultModuleId());
        appContext.moduleManager.setCurrentModule(moduleId);
        findViewById(getSubmitButtonId()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // prepareCall runs here on the main thread, so subclasses read their views before
                // any work leaves it.
                new SubmitTask(prepareCall()).execute();
            }
        });
    }

    public String text(int editTextId) {
        // Returns the trimmed text of the view with that id, which must be an EditText.
        return ((EditText) findViewById(editTextId)).getText().toString().trim();
    }

    public class SubmitTask extends BackgroundTask<Void, Void, ForumHelper.ActionResult> {
        public final Callable<ForumHelper.ActionResult> call;

        public SubmitTask(Callable<ForumHelper.ActionResult> call) {
            this.call = call;
        }

        @Override
        protected void onPreExecute() {
            findViewById(getSubmitButtonId()).setEnabled(false);
        }

        @Override
        protected ForumHelper.ActionResult doInBackground(Void... params) {
            try {
                // Any exception, from the network or the server, is reported and becomes null,
                // which onPostExecute shows as the standard error.
                return call.call();
            } catch (Exception exception) {
                ErrorReporter.reportException(exception);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ForumHelper.ActionResult result) {
            // The button is turned back on in both outcomes, so a failed submission can be sent
            // again.
            findViewById(getSubmitButtonId()).setEnabled(true);
            if (result != null && result.success) {
                onSuccess();
                finish();
            } else {
                // A null result, or one with an empty message, shows standard_error_message. A
                // failed result that carries a message shows that message.
                String message = result == null || TextUtils.isEmpty(result.message) ? getString(R.string.standard_error_message) : result.message;
                Toast.makeText(ForumFormActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
