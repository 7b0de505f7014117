package com.elderex.android;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.elderex.library.APIListener;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceError;
import com.elderex.library.ResponceInter;
import com.elderex.library.RestAPI;
import com.elderex.library.User;
import com.elderex.media.DownloadImageAsync;
import com.elderex.media.ImageLoader;
import com.elderex.media.Text;

/**
 * Sign-in screen, a pager of the welcome page (0), the sign-in page (1) and the register page (2).
 * A saved sign-in is used again at start without asking.
 */
public class SignInActivity extends FragmentActivity {

	/**
	 * How the user signed in; the int is what Preferences.SIGNINUSING holds (0 = signed out).
	 */
	public enum SignInType {

		None(0),
		StandardID(1),
		Facebook(2);

		private final int index;

		SignInType(int index) {
			this.index = index;
		}

		public int index() {
			return index;
		}

		/**
		 * Unknown indices fall back to None.
		 */
		public static SignInType ToEnum(int index) {
			for (SignInType s : values()) {
				if (s.index() == index) return s;
			}
			return None;
		}
	}

	/**
	 * Keys of the sign-in preferences file; "USERUSER" holds User.self as JSON.
	 */
	public static class Preferences {
		public static final String SIGNIN_PREFERENCES = "SIGNIN_PREFERENCES";
		public static final String USERNAME = "USERNAME";
		public static final String PASSWORD = "PASSWORD";
		public static final String SIGNINUSING = "SIGNINUSING";
		public static final String FBID = "FBID";
		public static final String FBTOKEN = "FBTOKEN";
		public static final String USERID = "USERID";
		public static final String INSTAGRAMTOKEN = "INSTAGRAMTOKEN";
		public static final String TWITTERTOKEN = "TWITTERTOKEN";

		public static SharedPreferences GetSettings(Context context) {
			return context.getSharedPreferences(SIGNIN_PREFERENCES, Context.MODE_PRIVATE);
		}
	}

	static boolean bannerDownloaded;
	static boolean avatarDownloaded;

	// Register page views, set by RegisterFragment.
	EditText tbuser;
	EditText tbpasw;
	EditText tbcpasw;
	TextView tbError_reg;

	ViewPager viewPager;
	SignInType RegisterType = SignInType.StandardID;

	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in_root);

		viewPager = (ViewPager) findViewById(R.id.pager);
		// All three pages stay built: the sign-in page fills the register page's fields.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				if (position == 0)
					return new WelcomeFragment();
				if (position == 1)
					return new SignInFragment();
				return new RegisterFragment();
			}

			@Override
			public int getCount() {
				return 3;
			}
		});

		if (savedInstanceState == null)
			viewPager.setCurrentItem(1);
	}

	/**
	 * Signs in again with the saved sign-in, without asking; with none, the sign-in page stays.
	 * type is a sign-in that just failed: Facebook comes from a session that did not open, so the
	 * saved Facebook sign-in is not used then.
	 */
	void CheckSignIn(SignInType type) {
		SharedPreferences settings = Preferences.GetSettings(this);
		SignInType saved = SignInType.ToEnum(settings.getInt(Preferences.SIGNINUSING, 0));
		String userJson = settings.getString("USERUSER", "");
		String username = settings.getString(Preferences.USERNAME, "");
		String password = settings.getString(Preferences.PASSWORD, "");

		if (saved == SignInType.Facebook && type != SignInType.Facebook && !userJson.isEmpty()) {
			User.self = User.fromJSONString(userJson);
			showProgress();
			new RestAPI().Login_FB(settings.getString(Preferences.FBID, ""), settings.getString(Preferences.FBTOKEN, ""),
					SplashScreenActivity.deviceId, new APIListener() {
				@Override
				public void APICallback(RResponse responce) {
					pd.dismiss();
					if (ResponceInter.IsLoginSuccessful(responce)) {
						User.self.userid = responce.Responce;
						User.self.profileImage = ImageLoader.LoadUserImage(SignInActivity.this);
						RegisterType = SignInType.Facebook;
						NavigateToHome();
					} else {
						viewPager.setCurrentItem(1);
					}
				}
			});
		} else if (!username.isEmpty() && !password.isEmpty()) {
			SignIn(username, password);
		}
	}

	/**
	 * Standard sign-in through the sign-in page, as if typed there: its button saves the sign-in and
	 * goes home, or shows the error.
	 */
	void SignIn(String username, String password) {
		viewPager.setCurrentItem(1, true);
		((EditText) findViewById(R.id.et_username)).setText(username);
		((EditText) findViewById(R.id.et_password)).setText(password);
		findViewById(R.id.btn_signin).performClick();
	}

	/**
	 * Every sign-in ends here: loads the user's circle (OfflineData's followers and following), then
	 * opens Home.
	 */
	void NavigateToHome() {
		new RestAPI().Get_Circle(User.self.userid, new APIListener() {
			@Override
			public void APICallback(RResponse responce) {
				ResponceInter.RetrieveCircle(responce, true);
				startActivity(new Intent(SignInActivity.this, HomeActivity.class));
				finish();
			}
		});
	}

	void showProgress() {
		if (pd == null) {
			pd = new ProgressDialog(this);
			pd.setTitle("Processing...");
			pd.setMessage("Please wait.");
			pd.setCancelable(false);
			pd.setIndeterminate(true);
		}
		pd.show();
	}

	/**
	 * Page 0: a welcome text and a button to the sign-in page.
	 */
	public static class WelcomeFragment extends Fragment implements View.OnClickListener {

		public WelcomeFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View root = inflater.inflate(R.layout.fragment_main, container, false);
			root.findViewById(R.id.bt_next).setOnClickListener(this);
			return root;
		}

		public void onClick(View v) {
			((SignInActivity) getActivity()).viewPager.setCurrentItem(1, true);
		}
	}

	/**
	 * Page 1: username and password sign-in, Facebook sign-in, forgotten password and the way to
	 * the register page.
	 */
	public static class SignInFragment extends Fragment implements View.OnClickListener {

		public SignInFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View root = inflater.inflate(R.layout.fragment_sign_in, container, false);
			EditText userText = (EditText) root.findViewById(R.id.et_username);
			EditText passwordText = (EditText) root.findViewById(R.id.et_password);
			TextView errorText = (TextView) root.findViewById(R.id.tv_error);

			root.findViewById(R.id.btn_signin).setOnClickListener(
					new View.OnClickListener() {
				public void onClick(View v) {
					v.setEnabled(false);

					new AsyncTask<Void, Void, Void>() {
						ProgressDialog pd;

						protected void onPreExecute() {
							this.pd = new ProgressDialog(v.getContext());
							this.pd.setTitle("Processing...");
							this.pd.setMessage("Please wait.");
							this.pd.setCancelable(false);
							this.pd.setIndeterminate(true);
							this.pd.show();
						}

						protected Void doInBackground(Void[] params) {
							String usrnme = userText.getText().toString();
							String pswrd = passwordText.getText().toString();
							RestAPI caller = new RestAPI();
							caller.Login_User(getActivity().getBaseContext(), usrnme, pswrd, "",
							 SplashScreenActivity.deviceId, new APIListener() {
								public void APICallback(RResponse responce) {
									((SignInActivity)getActivity()).RegisterType = SignInActivity.SignInType.StandardID;
									if (ResponceInter.IsLoginSuccessful(responce)) {
										User.self = ResponceInter.RetrieveUser(responce);

										User.self.password = pswrd;
										SharedPreferences.Editor editor = getActivity().getSharedPreferences( SignInActivity.Preferences.SIGNIN_PREFERENCES, 
													Context.MODE_PRIVATE ).edit();
										editor.putString("USERUSER", User.self.toJSONString());
										editor.putString(SignInActivity.Preferences.USERNAME, User.self.username);
										editor.putString(SignInActivity.Preferences.PASSWORD, User.self.password);
										editor.commit();

										System.out.println("XMPP login");
									   	  
										caller.Get_User_Pictures(User.self.userid, new APIListener() {
											public void APICallback(RResponse responce) {
												String AvatarUrl = ResponceInter.RetrieveUserAvatar(responce);
												String BannerUrl = ResponceInter.RetrieveUserBanner(responce);
												User.self.urlBannerPic = BannerUrl;
												SignInActivity.bannerDownloaded = false;
												SignInActivity.avatarDownloaded = false;
												new DownloadImageAsync(new DownloadImageAsync.OnImageDownloadedListener() {
													public void OnImageDownloaded(Bitmap image) {
														if (image != null) {
															ImageLoader.SaveUserBanner(getActivity(), image);
														}
														SignInActivity.bannerDownloaded = true;
														if ((SignInActivity.bannerDownloaded) && (SignInActivity.avatarDownloaded)) {
															((SignInActivity)getActivity()).NavigateToHome();
															if (pd != null) {
																pd.dismiss();
																v.setEnabled(true);
															}
														}
													}
												})
														.execute(new String[] { BannerUrl });
												new DownloadImageAsync(new DownloadImageAsync.OnImageDownloadedListener() {
													public void OnImageDownloaded(Bitmap image) {
														if (image != null) {
															User.self.profileImage = image;
															ImageLoader.SaveUserImage(getActivity(), image, false);
														}
														SignInActivity.avatarDownloaded = true;
														if ((SignInActivity.bannerDownloaded) && (SignInActivity.avatarDownloaded)) {
															((SignInActivity)getActivity()).NavigateToHome();
															if (pd != null) {
																pd.dismiss();
																v.setEnabled(true);
															}
														}
													}
												})
														.execute(new String[] { AvatarUrl });
											}
										});
										
									} else {
										
										errorText.setVisibility(View.VISIBLE);
										if (pd != null) {
											pd.dismiss();
											v.setEnabled(true);
										}
									}
								}
							});
							 return null;
						}

						protected void onPostExecute(Void result) {
						}
					}
							.execute(new Void[] { null });
				}
			});
			root.findViewById(R.id.btn_register).setOnClickListener(
					new View.OnClickListener() {
				public void onClick(View v) {
					String usrnme = userText.getText().toString();
					String pswrd = passwordText.getText().toString();

					((SignInActivity)getActivity()).tbuser.setText(usrnme);
					((SignInActivity)getActivity()).tbpasw.setText(pswrd);
					((SignInActivity)getActivity()).tbcpasw.setText("");

					((SignInActivity)getActivity()).tbError_reg.setVisibility(View.GONE);
					errorText.setVisibility(View.GONE);
					((SignInActivity)getActivity()).RegisterType = SignInActivity.SignInType.StandardID;

					setPasswordVisibility();
					System.out.println("TR 2");
					((SignInActivity)getActivity()).viewPager.setCurrentItem(2, true);
				}
			});
			root.findViewById(R.id.tv_forgot).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					EditText input = new EditText(getActivity());
					new AlertDialog.Builder(getActivity()).setMessage(Text.t(getActivity(), R.string.enter_email))
							.setView(input)
							.setPositiveButton(
									Text.t(getActivity(), R.string.send_password),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									RestAPI caller = new RestAPI();
									caller.Forgot_Password(getActivity(), input.getText().toString(),
											new APIListener() {
										public void APICallback(RResponse responce) {
											if (responce.Error == ResponceError.NoError) {
												Toast.makeText(getActivity(), Text.t(
														getActivity(), R.string.password_sent), Toast.LENGTH_SHORT).show();
											} else {
												Toast.makeText(getActivity(), Text.t(
														getActivity(), R.string.forgot_error), Toast.LENGTH_SHORT).show();
											}
										}
									});
								}
							})
											.setNegativeButton(Text.t(getActivity(), R.string.cancel), null).create().show();
				}
			});
			root.findViewById(R.id.btn_login_facebook).setOnClickListener(this);
			return root;
		}

		/**
		 * A new sign-in screen signs in again with the saved sign-in, once this page can take it.
		 */
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			if (savedInstanceState == null)
				((SignInActivity) getActivity()).CheckSignIn(SignInType.None);
		}

		/**
		 * Facebook button: the callback signs in once the session opens.
		 */
		public void onClick(View v) {
			Session.openActiveSession(getActivity(), true, new Session.StatusCallback() {
				public void call(Session session, SessionState state, Exception exception) {
					if ((session != null) && (session.getState().isOpened())) {
						String fb_token = session.getAccessToken();
						ProgressDialog pd = new ProgressDialog(getActivity());
						pd.setTitle("Processing...");
						pd.setMessage("Please wait.");
						pd.setCancelable(false);
						pd.setIndeterminate(true);
						pd.show();
						Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
							public void onCompleted(GraphUser fb_user, Response response) {
								if (fb_user == null) {
									pd.dismiss();
									return;
								}
								Log.i("sessionFbId", fb_user.getId());

								RestAPI caller = new RestAPI();
								caller.Login_FB(fb_user.getId(), fb_token, SplashScreenActivity.deviceId,
										new APIListener() {
									public void APICallback(RResponse responce) {
										Log.i("FacebookLogin Success", String.valueOf(ResponceInter.IsLoginSuccessful(responce)));
										if (ResponceInter.IsLoginSuccessful(responce))
											Log.i("Facebook USER", "Funny Business");
										else
											Log.i("Facebook USER", "making request");

										if (fb_user != null) {
											User.self.userid = responce.Responce;
											User.self.fb_id = fb_user.getId();
											User.self.fb_token = fb_token;
											((SignInActivity)getActivity()).RegisterType = SignInActivity.SignInType.Facebook;

											User.self.firstname = fb_user.getFirstName();
											User.self.lastname = fb_user.getLastName();
											try {
												User.self.email = fb_user.asMap().get("email").toString();
												User.self.username = User.self.email;
											} catch (Exception e) {
												Log.e("Can't get email", String.valueOf(e.getMessage()));
											}
											try {
												User.self.gender = (fb_user.getProperty("gender").toString().equals("male")) ? "m" : "f";
											} catch (Exception e) {
											}

											try {
												if ((fb_user.getBirthday() != null) && (fb_user.getBirthday().length() == 10)) {
													DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
													Date db = df.parse(fb_user.getBirthday());
													long tb = db.getTime();
													long tn = new Date().getTime();
													// milliseconds in a 365-day year
													long yrs = (tn - tb) / 31536000000L;
													User.self.age =(String.valueOf(yrs));
													
												} else {
													User.self.age = "0";
												}
											} catch (Exception e) {
											}

											/**
											 * Last step of the Facebook sign-in: saves it (User.self as the standard sign-in saves it, plus
											 * the Facebook id and token for the next start), sends the Facebook profile to the server with
											 * Update_User, then goes home.
											 */
											new AsyncTask<Void, Void, Void>() {
												private final SignInActivity activity = (SignInActivity) getActivity();

												protected Void doInBackground(Void... params) {
													SharedPreferences.Editor editor = SignInActivity.Preferences.GetSettings(this.activity).edit();
													editor.putString("USERUSER", User.self.toJSONString());
													editor.putString(SignInActivity.Preferences.FBID, fb_user.getId());
													editor.putString(SignInActivity.Preferences.FBTOKEN, fb_token);
													editor.putInt(SignInActivity.Preferences.SIGNINUSING, SignInActivity.SignInType.Facebook.index());
													editor.commit();
													return null;
												}

												protected void onPostExecute(Void result) {
													new RestAPI().Update_User(User.self, new APIListener() {
														@Override
														public void APICallback(RResponse responce) {
															pd.dismiss();
															activity.NavigateToHome();
														}
													});
												}
											}.execute();
										}
									}
								});
							}
						});
						request.executeAsync();
					}
					else ((SignInActivity)getActivity()).CheckSignIn(SignInActivity.SignInType.Facebook);
				}
			});
		}

		/**
		 * The register page asks for a password only for a standard account.
		 */
		void setPasswordVisibility() {
			SignInActivity activity = (SignInActivity) getActivity();
			int visibility = activity.RegisterType == SignInType.StandardID ? View.VISIBLE : View.GONE;
			activity.tbpasw.setVisibility(visibility);
			activity.tbcpasw.setVisibility(visibility);
		}
	}

	/**
	 * Page 2: a new standard account. Checks the fields, asks to accept the terms of service, then
	 * Check_Username, Register_User and signs the new user in.
	 */
	public static class RegisterFragment extends Fragment implements View.OnClickListener {

		public RegisterFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View root = inflater.inflate(R.layout.fragment_register, container, false);
			SignInActivity activity = (SignInActivity) getActivity();
			activity.tbuser = (EditText) root.findViewById(R.id.tb_username);
			activity.tbpasw = (EditText) root.findViewById(R.id.tb_password);
			activity.tbcpasw = (EditText) root.findViewById(R.id.tb_c_password);
			activity.tbError_reg = (TextView) root.findViewById(R.id.tb_error);
			root.findViewById(R.id.bt_register).setOnClickListener(this);
			return root;
		}

		/**
		 * Printable ASCII without spaces, and without & + % which the server calls send unescaped.
		 */
		static boolean isLegalPassword(String password) {
			for (char c : password.toCharArray()) {
				if (c <= ' ' || c > '~' || "&+%".indexOf(c) >= 0)
					return false;
			}
			return true;
		}

		private String text(int id) {
			return ((EditText) getView().findViewById(id)).getText().toString().trim();
		}

		/**
		 * Sets the user's age in whole 365-day years, as the Facebook sign-in counts it, from a
		 * DD/MM/YYYY birthday; gives the message for a wrong one, or 0.
		 */
		static int setAge(User user, String birthday) {
			Matcher m = Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{4})").matcher(birthday);
			if (!m.matches())
				return R.string.msg_invalid_date;
			int day = Integer.parseInt(m.group(1)), month = Integer.parseInt(m.group(2)), year = Integer.parseInt(m.group(3));
			Calendar born = Calendar.getInstance();
			if (month < 1 || month > 12)
				return R.string.msg_invalid_month;
			if (year < 1900 || year > born.get(Calendar.YEAR))
				return R.string.msg_invalid_year;
			born.set(year, month - 1, 1);
			if (day < 1 || day > born.getActualMaximum(Calendar.DAY_OF_MONTH))
				return R.string.msg_invalid_date;
			born.set(Calendar.DAY_OF_MONTH, day);
			user.age = String.valueOf((System.currentTimeMillis() - born.getTimeInMillis()) / 31536000000L);
			return 0;
		}

		public void onClick(final View v) {
			final SignInActivity activity = (SignInActivity) getActivity();
			final User user = new User();
			user.username = activity.tbuser.getText().toString().trim();
			user.password = activity.tbpasw.getText().toString();
			user.firstname = text(R.id.tb_firstname);
			user.lastname = text(R.id.tb_lastname);
			user.email = text(R.id.tb_email);
			user.phone = text(R.id.et_phone);
			user.city = text(R.id.tb_city);
			user.country = text(R.id.tb_country);
			int sex = ((RadioGroup) getView().findViewById(R.id.radioSex)).getCheckedRadioButtonId();
			user.gender = sex == R.id.rb_male ? "m" : sex == R.id.rb_female ? "f" : "";
			String birthday = text(R.id.tb_birthday);

			int error = 0;
			if (user.username.length() < 6 || user.username.length() > 15)
				error = R.string.username_must_be_between_6_and_15_characters_long;
			else if (user.password.length() < 8)
				error = R.string.illegal_password_length;
			else if (!isLegalPassword(user.password))
				error = R.string.illegal_password_character;
			else if (!user.password.equals(activity.tbcpasw.getText().toString()))
				error = R.string.passwords_do_not_match;
			else if (user.firstname.isEmpty())
				error = R.string.msg_empty_firstname;
			else if (user.lastname.isEmpty())
				error = R.string.msg_empty_lastname;
			else if (user.email.isEmpty())
				error = R.string.msg_empty_email;
			else if (!Patterns.EMAIL_ADDRESS.matcher(user.email).matches())
				error = R.string.msg_invalid_email;
			else if (user.country.isEmpty())
				error = R.string.msg_empty_country;
			else if (!birthday.isEmpty())
				error = setAge(user, birthday);
			if (error != 0) {
				showError(activity, error);
				return;
			}

			activity.tbError_reg.setVisibility(View.GONE);
			new AlertDialog.Builder(activity).setTitle(R.string.tos).setMessage(R.string.tos_body)
					.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							register(activity, v, user);
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showError(activity, R.string.tos_error);
						}
					}).show();
		}

		private static void register(final SignInActivity activity, final View v, final User user) {
			v.setEnabled(false);
			activity.showProgress();
			final RestAPI caller = new RestAPI();
			caller.Check_Username(user.username, new APIListener() {
				@Override
				public void APICallback(RResponse responce) {
					if (responce.Error != ResponceError.NoError) {
						activity.pd.dismiss();
						v.setEnabled(true);
						showError(activity, responce.Responce.isEmpty() ? R.string.msg_error_connection : R.string.username_exist);
						return;
					}
					caller.Register_User(activity, user, SplashScreenActivity.deviceId, new APIListener() {
						@Override
						public void APICallback(RResponse responce) {
							v.setEnabled(true);
							activity.pd.dismiss();
							if (responce.Error == ResponceError.NoError)
								activity.SignIn(user.username, user.password);
							else
								showError(activity, responce.Responce.isEmpty() ? R.string.msg_error_connection : R.string.email_exist);
						}
					});
				}
			});
		}

		private static void showError(SignInActivity activity, int text) {
			activity.tbError_reg.setText(text);
			activity.tbError_reg.setVisibility(View.VISIBLE);
		}
	}
}
