/*
 * Shows the login screen and turns entered credentials into a sign-in request. bindViews sets up
 * the toolbar, logo and links from BuildConfig flags; the forgot-password and account-creation
 * links resolve their target URL through DnsManager and open it in a browser. Sign-in runs
 * signInAction, which rejects empty fields, then signIn obtains a Retrofit instance from
 * MyRetrofit and callSignIn posts a LoginBody through RestService. A successful response hands the
 * token, username and sent password to LoginDelegate, while failures show bottom error sheets
 * whose retry repeats the failed step. Back and up navigation go through the delegate.
 */
package com.landaza.generic.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.landaza.generic.BuildConfig;
import com.landaza.generic.CryptoUtils;
import com.landaza.generic.R;
import com.landaza.generic.extensions.FragmentManagerExtKt;
import com.landaza.generic.interfaces.GetRetrofitCallback;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.DnsManager;
import com.landaza.generic.model.LoginBody;
import com.landaza.generic.model.LoginResponse;
import com.landaza.generic.service.MyRetrofit;
import com.landaza.generic.service.RestService;
import com.landaza.generic.utils.LoggerUtils;
import com.landaza.generic.utils.NetworkUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The activity is handed to its LoginDelegate and implements LoginActivityInterface, whose
 * setCancelable reveals the toolbar and private-page text.
 */
public class LoginActivity extends BaseActivity implements LoginActivityInterface {

    private LoginDelegate loginDelegate;

    private Toolbar mToolbar;

    private TextView mPrivatePageTextView;
    /**
     * Read again by signInAction on every attempt, so retries always use the current field
     * contents.
     */
    EditText usernameEditText;
    TextInputEditText passwordEditText;

    /**************************************************************************
     * Life cycle
     **************************************************************************/

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through BaseActivity.setContentView, so the login layout lands in the base
        // container; bindViews must come after this or findViewById returns null.
        setContentView(R.layout.activity_login);
        bindViews();

        // Created after bindViews, so every view is already bound when the delegate is given this
        // activity.
        loginDelegate = new LoginDelegate<>(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the store update check on every resume, so returning to the screen checks again.
        checkAppVersion();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so leaving the screen by back depends entirely on
        // the delegate.
        loginDelegate.cancelAndFinishLogin();
    }

    /**************************************************************************
     * Navigation
     **************************************************************************/

    @Override
    public boolean onSupportNavigateUp() {
        loginDelegate.cancelAndFinishLogin();
        // Returns false after delegating and, unlike BaseActivity, does not call finish itself.
        return false;
    }

    /**************************************************************************
     * LoginActivityInterface
     **************************************************************************/

    @Override
    public void setCancelable() {
        // Besides showing both views, the toolbar's visibility from here on decides a flag passed
        // to every bottom error sheet.
        mToolbar.setVisibility(View.VISIBLE);
        mPrivatePageTextView.setVisibility(View.VISIBLE);
    }

    /**************************************************************************
     * Views init
     **************************************************************************/

    @SuppressWarnings("deprecation")
    private void bindViews() {
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            // Guarded because getSupportActionBar returns null when no action bar could be set.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Launchscreen
        ImageView logoImageView = findViewById(R.id.logo);
        // A build flag, not a runtime setting, picks the monochrome or the regular launch logo.
        if (BuildConfig.MONOCHROME_SPLASHSCREEN) {
            logoImageView.setImageResource(R.drawable.launchscreen_logo_mono);
        } else {
            logoImageView.setImageResource(R.drawable.launchscreen_logo);
        }

        // Handle private page
        mPrivatePageTextView = findViewById(com.landaza119714CAES.android.R.id.private_page_textview);

        // Username - Password
        usernameEditText = findViewById(R.id.username_edittext);
        passwordEditText = findViewById(R.id.password_username_edittext);
        final TextInputLayout passwordTextInputLayout = findViewById(R.id.password_textinputlayout);

        // Links
        TextView forgotTextView = findViewById(R.id.forgot_textview);
        final Button signInButton = findViewById(R.id.signin_button);
        Button signUpCustomButton = findViewById(R.id.signup_custom_button);
        TextView signUpTextView = findViewById(R.id.signup_textview);

        if (BuildConfig.SUPPORT_FORGET_PASSWORD) {
            forgotTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Loading stays visible while the lookup runs and is hidden in both callbacks.
                    showLoading(true);
                    // Resolves the URL stored under the "forgetPasswordUrl" key and opens it with
                    // ACTION_VIEW.
                    DnsManager.getInstance().findUrlFromDns(LoginActivity.this, "forgetPasswordUrl", new GetUrlCallback() {
                        @Override
                        public void onUrlFound(String url) {
                            showLoading(false);
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }

                        @Override
                        public void onError(String message, int code) {
                            showLoading(false);
                            // Passing the clicked view lets the sheet's retry click it again and
                            // so repeat the whole lookup.
                            showBottomErrorWithClickCallback(v);
                        }
                    });
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the link's space in the layout.
            forgotTextView.setVisibility(View.INVISIBLE);
        }

        // Account creation
        if (BuildConfig.SUPPORT_ACCOUNT_CREATION) {
            if (TextUtils.isEmpty("")) {
                signUpCustomButton.setVisibility(View.GONE);
                signUpTextView.setVisibility(View.VISIBLE);
                signUpTextView.setOnClickListener(createAccountClickListener());
            } else {
                signUpCustomButton.setText("");
                signUpCustomButton.setVisibility(View.VISIBLE);
                signUpCustomButton.setOnClickListener(createAccountClickListener());
                signUpTextView.setVisibility(View.GONE);
            }
        } else {
            // With account creation off, the custom button is removed from the layout while the
            // text link stays invisible but keeps its space.
            signUpCustomButton.setVisibility(View.GONE);
            signUpTextView.setVisibility(View.INVISIBLE);
        }

        // Sign in
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signInAction();
            }
        });
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts a hardware Enter key press (its key-down, not the key-up that follows) or the
                // keyboard's Done action; event is null for most soft-keyboard actions, hence the null check.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE) {
                    // Hide keyboard
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(passwordEditText.getApplicationWindowToken(), 0);

                    // Going through performClick keeps a single sign-in path via the button's
                    // listener.
                    signInButton.performClick();
                    // Returning true consumes the action so the editor does not handle it as well.
                    return true;
                }
                return false;
            }
        });
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The visibility toggle is shown only while the field has text, so an empty field
                // has no toggle.
                passwordTextInputLayout.setPasswordVisibilityToggleEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**************************************************************************
     * Click actions
     **************************************************************************/

    private View.OnClickListener createAccountClickListener() {
        // A new listener per call; both sign-up views get the same behaviour, resolving the
        // "accountCreationUrl" key.
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showLoading(true);
                DnsManager.getInstance().findUrlFromDns(LoginActivity.this, "accountCreationUrl", new GetUrlCallback() {
                    @Override
                    public void onUrlFound(String url) {
                        showLoading(false);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }

                    @Override
                    public void onError(String message, int code) {
                        showLoading(false);
                        // The sheet's retry clicks the same view, repeating the lookup.
                        showBottomErrorWithClickCallback(v);
                    }
                });
            }
        };
    }

    private void signInAction() {
        // A null getText is treated as an empty string.
        final String username = usernameEditText.getText() != null ? usernameEditText.getText().toString() : "";
        final String password = passwordEditText.getText() != null ? passwordEditText.getText().toString() : "";
        // Only exactly empty values are rejected; a whitespace-only username or password is sent
        // as typed.
        if (username.equals("") || password.equals("")) {
            // No request is made; the user just sees the empty-fields message.
            FragmentManagerExtKt.showSimpleError(getSupportFragmentManager(), getString(R.string.login_fieldsEmpty));
        } else {
            signIn(username, password);
        }
    }

    /**************************************************************************
     * Sign in
     **************************************************************************/

    private void signIn(final String username, final String password) {
        // Loading is shown here and hidden by every final callback in this method and in
        // callSignIn.
        showLoading(true);
        // The Retrofit instance arrives asynchronously, and the request is built only in
        // onSuccess.
        MyRetrofit.getInstance(this, true, new GetRetrofitCallback() {
            @Override
            public void onSuccess(Retrofit retrofit) {
                callSignIn(retrofit, username, password);
            }

            @Override
            public void onFailure(String message) {
                showLoading(false);
                // The retry reruns signInAction, which rereads the fields, so edits made meanwhile
                // are used.
                showBottomErrorWithSignInCallback();
            }
        });
    }

    private void callSignIn(final Retrofit retrofit, final String username, String password) {
        // Hash password with SHA-512
        String finalPassword;
        if (TextUtils.isEmpty("")) {
            finalPassword = CryptoUtils.toSHA512(password);
        } else {
            finalPassword = password;
        }

        // Build body
        LoginBody loginBody = new LoginBody(username, finalPassword);

        // Call retrofit
        RestService restService = retrofit.create(RestService.class);
        Call<LoginResponse> call = restService.signIn(loginBody);
        // finalPassword is assigned in two branches, so it is not effectively final; this final
        // copy lets the anonymous callback capture it.
        final String finalPasswordBackup = finalPassword;
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(@NonNull Call<LoginResponse> call, @NonNull Response<LoginResponse> response) {
                LoggerUtils.logCallAndResponse(call, response);
                showLoading(false);
                // A successful status with a null body falls through to the else branches and, not
                // being 401, gets the retryable sheet.
                if (response.isSuccessful() && response.body() != null) {
                    // Get body
                    loginDelegate.handleConnection(response.body().getToken(), username, finalPasswordBackup);
                } else if (response.code() == 401) {
                    // 401 gets a plain message with no retry, since retrying would send the same
                    // rejected credentials.
                    FragmentManagerExtKt.showSimpleError(getSupportFragmentManager(), getString(R.string.login_error));
                } else {
                    // Any other status, for example 500, gets the sheet whose retry repeats the
                    // sign-in.
                    showBottomErrorWithSignInCallback();
                }
            }

            @Override
            public void onFailure(@NonNull Call<LoginResponse> call, @NonNull Throwable throwable) {
                // Reached when no usable HTTP response arrived, such as a network error; the same
                // retryable sheet is shown.
                LoggerUtils.logCallAndThrowable(call, throwable);
                showLoading(false);
                showBottomErrorWithSignInCallback();
            }
        });
    }

    /**************************************************************************
     * Bottom error
     **************************************************************************/

    private void showBottomErrorWithClickCallback(final View view) {
        // Picks the sheet by connectivity at the time of the error: server error when connected,
        // no-internet otherwise; both retry the same way.
        if (NetworkUtils.isConnected(this)) {
            // Besides the retry callback, the toolbar's visibility, set by setCancelable, is
            // passed along as a flag.
            FragmentManagerExtKt.showServerError(getSupportFragmentManager(), new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    // Guarded because a null view would leave nothing to click again.
                    if (view != null) {
                        view.performClick();
                    }
                    // A Java implementation of Function0<Unit> must return a value; null is
                    // returned here.
                    return null;
                }
            }, null, mToolbar.getVisibility() == View.VISIBLE, false);
        } else {
            FragmentManagerExtKt.showNoInternetError(getSupportFragmentManager(), new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    if (view != null) {
                        view.performClick();
                    }
                    return null;
                }
            }, null, mToolbar.getVisibility() == View.VISIBLE, false);
        }
    }

    /**
     * Same connectivity choice as showBottomErrorWithClickCallback, but the retry reruns the whole
     * sign-in from signInAction.
     */
    private void showBottomErrorWithSignInCallback() {
        if (NetworkUtils.isConnected(this)) {
            FragmentManagerExtKt.showServerError(getSupportFragmentManager(), new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    // Rereads both fields, so an empty field now shows the empty-fields message
                    // instead of a request.
                    signInAction();
                    return null;
                }
            }, null, mToolbar.getVisibility() == View.VISIBLE, false);
        } else {
            FragmentManagerExtKt.showNoInternetError(getSupportFragmentManager(), new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    signInAction();
                    return null;
                }
            }, null, mToolbar.getVisibility() == View.VISIBLE, false);
        }
    }
}
