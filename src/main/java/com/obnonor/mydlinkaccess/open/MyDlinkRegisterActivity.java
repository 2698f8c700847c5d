/*
 * Sign-up screen that collects a country, email, password with confirmation, and first and last
 * name, and submits them as a new account through the shared session. Every edit and every spinner
 * selection re-runs checkData, which enables the register button only when the form passes, so the
 * click handler rarely sees bad input. On click the chosen country's position picks the matching
 * entry of the sites array, and createAccount runs on a background thread. Its callback is posted
 * back through mHandler, so the progress dialog and the result dialogs are handled on the main
 * thread.
 */
package com.obnonor.mydlinkaccess.open;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.mitera.mydlinkaccess.MyApplication;

import com.drarano.nas.R;

public class MyDlinkRegisterActivity extends ActionBarActivity {
	private Spinner countries;
	private EditText edit_account;
	private EditText edit_password;
	private EditText edit_password_confirm;
	private EditText edit_first_name;
	private EditText edit_last_name;
	private Button register;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from the sign-up
	 * worker thread run where dialogs may be shown.
	 */
	private final Handler mHandler = new Handler();
	
	/**
	 * Recomputes the register button's enabled state from scratch on each call, and all six checks
	 * must pass. Spinner position 0 is the prompt, not a country. The password length bounds are
	 * inclusive, 6 to 30 characters: "abcde" fails, while "abcdef" passes if the confirmation
	 * matches.
	 */
	private void checkData(){
		boolean pass=true;
		
		String email = edit_account.getText().toString();
		String password = edit_password.getText().toString();
	    String password_confirm = edit_password_confirm.getText().toString();
	    String first_name = edit_first_name.getText().toString();
	    String last_name = edit_last_name.getText().toString();
		
	    if(countries.getSelectedItemPosition()==0){
	    	pass=false;
		}
		if(email.length()==0){
			pass=false;
		}
		if(password.length()<6 || password.length()>30){
			pass=false;
		}
		if(!password.equals(password_confirm)){
			pass=false;
		}
		if(first_name.length()==0){
			pass=false;
		}
		if(last_name.length()==0){
			pass=false;
		}
		register.setEnabled(pass);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!MyApplication.isTablet(this)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.mydlink_register);
		
		String [] countriesArray = getResources().getStringArray(R.array.countries);
		// The spinner list is the country array shifted down by one with the prompt at index 0, so
		// spinner position p maps to country p-1. With three countries, positions 0 to 3 cover the
		// prompt plus all three.
		String [] countriesList = new String[countriesArray.length+1];
		System.arraycopy(countriesArray, 0, countriesList, 1, countriesArray.length);
		countriesList[0]=getString(R.string.select_country);
		
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		Drawable d=getResources().getDrawable(R.drawable.ic_back);
		getSupportActionBar().setHomeAsUpIndicator(d);
		
		countries = (Spinner) findViewById(R.id.country);
		
		countries.setAdapter(new BaseAdapter(){
            @Override
            public int getCount()
            {
                    return countriesList.length;
            }
            
            @Override
            public String getItem(int position)
            {
                    return countriesList[position];
            }

			@Override
			public long getItemId(int position) {
				return position;
			}

			// Reuses a recycled TextView when given one and only styles newly made views, since
			// the size and colour stay on a recycled view. BaseAdapter's default dropdown view
			// also comes from here.
			@Override
			public View getView(int position, View convertView, ViewGroup viewGroup) {
                 TextView view = (TextView) convertView;
                 if (view == null) {
                         view = new TextView(MyDlinkRegisterActivity.this);
                         view.setTextSize(20);
                         view.setTextColor(getResources().getColor(R.color.actionbar_bg));
                 }
                 view.setText(getItem(position));
                 return view;
			}
		});
		
		// Any selection change, including a move back to the prompt, re-validates the whole form.
		countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {            
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                checkData();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                    checkData();
            }
        });
		
		edit_account = (EditText) findViewById(R.id.edit_account);
		edit_password = (EditText) findViewById(R.id.edit_password);
		edit_password_confirm = (EditText) findViewById(R.id.edit_password_confirm);
		edit_first_name = (EditText) findViewById(R.id.edit_first_name);
		edit_last_name = (EditText) findViewById(R.id.edit_last_name);
		
		// One watcher is shared by all five fields; it ignores which field changed and
		// re-validates the whole form after each edit.
		TextWatcher watcher = new TextWatcher() {
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    }

		    @Override
		    public void afterTextChanged(Editable s) {
		    	checkData();
		    }
		  }; 
		
		edit_account.addTextChangedListener(watcher);
		edit_password.addTextChangedListener(watcher);
		edit_password_confirm.addTextChangedListener(watcher);
		edit_first_name.addTextChangedListener(watcher);
		edit_last_name.addTextChangedListener(watcher); 
		
		register = (Button) findViewById(R.id.btn_register);
		// Runs once only after register is assigned, so the button starts disabled until the form
		// is filled in.
		checkData();
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Repeats the country and password checks even though checkData already gates the
				// button.
				if(countries.getSelectedItemPosition()!=0) {
					
					// Get account data
					String email = edit_account.getText().toString();
					String password = edit_password.getText().toString();
				    String password_confirm = edit_password_confirm.getText().toString();
				    String first_name = edit_first_name.getText().toString();
				    String last_name = edit_last_name.getText().toString();
				    
				    // Check password
				    if(!password.equals(password_confirm)){
				    	Toast.makeText(MyDlinkRegisterActivity.this, "Password mismatch", Toast.LENGTH_SHORT).show();
				    } else {
				    
				    // Transform country to site
					String countrySites[] = getResources().getStringArray(R.array.sites);
					// Subtracting 1 undoes the prompt offset: spinner position 3 uses sites[2].
					// The sites array must therefore keep the same order and length as the
					// countries array.
					String site=countrySites[countries.getSelectedItemPosition()-1];
					
					// Active language
					String lang=getResources().getString(R.string.language_code);

				    // Signup
					final ProgressDialog dialog = new ProgressDialog(MyDlinkRegisterActivity.this);  
				    dialog.setTitle("");  
				    dialog.setMessage(getString(R.string.signup));  
				    dialog.setIndeterminate(true);
					dialog.show();
					// createAccount returns at once and calls the callback later from its own
					// thread.
					MyDlinkSession.getInstance().createAccount(MyDlinkRegisterActivity.this, lang, site, email, password, first_name, last_name, new MyDlinkSession.Callback() {
						@Override
						public void onResult(final String errorMessage) {
							// Posted to the main thread because the callback arrives on the worker
							// thread.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// Any exception from dismissing, such as when the window is no
									// longer attached, is ignored so the result dialog is still
									// shown.
									try {
										dialog.dismiss();
									} catch (Exception e) {
									}
									
									// A null message means the account was created and its token
									// stored. The notice's only button closes this screen.
									if(errorMessage==null) {
										AlertDialog.Builder dialog = new AlertDialog.Builder(MyDlinkRegisterActivity.this);
										dialog.setTitle(R.string.please_verify_account);
										dialog.setMessage(R.string.account_not_verified);
										dialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {							
											@Override
											public void onClick(DialogInterface dialog, int which) {
												finish();
											}
										});
										dialog.show();
									} else {
									    // On failure the server's text or the generic failure
									    // string is shown, and the user stays on the form to
									    // retry.
									    AlertDialog.Builder dialog = new AlertDialog.Builder(MyDlinkRegisterActivity.this);  
									    dialog.setTitle(R.string.sign_up_failed);  
									    dialog.setMessage(errorMessage);  
										dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												try {
													dialogInterface.dismiss();
												} catch (Exception e) {
												}
											}
										});
										dialog.show();
									}
								}
							});
						}
					});
				    }
				}
			}			
		});
	}
	
	/**
	 * The action-bar back arrow closes the screen; other items fall through to the default
	 * handling.
	 */
	@Override  
    public boolean onOptionsItemSelected(MenuItem item) {  
        switch (item.getItemId()) {  
        case android.R.id.home:  
                finish();  
                break;  
        default:  
                break;  
        }  
        return super.onOptionsItemSelected(item);  
	}
}
