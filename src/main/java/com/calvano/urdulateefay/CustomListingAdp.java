/*
 * Supplies list rows for records, each a map with at least "_id" and "image" keys, and wires up
 * every row's buttons. getView reuses or inflates a row, hides its inner layout until the remote
 * image arrives, then scales that image to the view's width. Favourite state lives in the records
 * table. Each row keeps its record id and current state in text views, which the favourite button
 * reads back and then writes to both the database and the row. Row taps and the three share
 * buttons first check connectivity, then open a popup that loads a share image and hands a cached
 * file to an ACTION_SEND chooser.
 */
package com.calvano.urdulateefay;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class CustomListingAdp extends BaseAdapter {
	Context cnt;
	private static final String TAG = "ADP";
	/**
	 * Starts at -1 until setSelectedPosition is called.
	 */
	int mSelectedItem = -1;
	String songs = "abcdefghijklmnop";
	/**
	 * Backing rows, held by reference. Each map must carry an "_id" that parses as an integer, or
	 * getView throws NumberFormatException.
	 */
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Set by the favourite click handler to the state it just wrote. It is shared by all rows, so
	 * it only reflects the most recent click.
	 */
	int favourite = 0;

	int recordId = 0;
	private DatabaseHandler dbHelper;
	/**
	 * Used to call initAds before a row-tap popup opens.
	 */
	public HomeActivity activity;
	private AQuery aq;

	/**
	 * Creates one AQuery and one DatabaseHandler for the adapter's lifetime. Every image load and
	 * favourite lookup in getView goes through these two.
	 */
	public CustomListingAdp(Context _cnt,
			ArrayList<HashMap<String, String>> values, HomeActivity _activity) {
		cnt = _cnt;
		data = values;
		aq = new AQuery(cnt);
		Log.e(TAG, "" + values);
		dbHelper = new DatabaseHandler(cnt);
		activity = _activity;
	}

	@Override
	public int getCount() {
		Log.e(TAG, "" + data.size());
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	/**
	 * Returns 0 for every position, so item ids do not distinguish rows.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Counts rows in records that have this _id and a favourite above zero; any match gives true.
	 * The cursor is closed before returning, so each call opens and releases its own query.
	 */
	private boolean isFavourite(int recordId) {
		Cursor cursor = dbHelper.query(
				"select _id from records where favourite>0 and _id=" + recordId);
		int count = cursor.getCount();
		cursor.close();
		if (count > 0) {
			return true;
		}
		return false;
	}

	public int selectedPosition() {
		return mSelectedItem;
	}

	public void setSelectedPosition(int _pos) {
		mSelectedItem = _pos;

		Log.e(TAG, "Make selected:" + _pos);
	}

	/**
	 * True only when the system reports an active network that is connected; no active network
	 * gives false.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) cnt
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Compresses the bitmap to JPEG at quality 100 in memory, then writes those bytes under a
	 * fixed external folder, creating the folder first. The file is named by the current time in
	 * milliseconds. Exceptions are printed and swallowed, so callers get no signal when nothing is
	 * written.
	 */
	public void createImageFromBitmap(Bitmap bmp) {
		try {
			File wallpaperDirectory = new File("/sdcard/lateefayhusbandwife/");
			wallpaperDirectory.mkdirs();
			FileOutputStream fileOutputStream = new FileOutputStream(
					String.format("/sdcard/lateefayhusbandwife/%d.jpg",
							System.currentTimeMillis()));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
			byte[] bsResized = bytes.toByteArray();
			fileOutputStream.write(bsResized);
			fileOutputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		// Inflates a fresh row only when there is no view to reuse. A reused view keeps its old
		// listeners and text until the steps below overwrite them.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(viewGroup
					.getContext());
			view = inflater.inflate(R.layout.bazaar_row, viewGroup, false);

		}
		// Keeps the inner layout hidden until the image callback runs, so a reused row does not
		// show its earlier content meanwhile.
		aq.id(view.findViewById(R.id.RelativeLayoutInner)).invisible();
		HashMap<String, String> item = data.get(position);
		final String imageName = item.get("image");
		TextView recordId = (TextView) view.findViewById(R.id.jokeId);
		// Stores the record id in the row itself, so click handlers can read it from the view
		// rather than from the position.
		recordId.setText(item.get("_id"));
		final TextView FavouriteStatus = (TextView) view
				.findViewById(R.id.fav_status);
		final ImageView jokeImage = (ImageView) view.findViewById(R.id.car_image);
		// Loads the image with AQuery memory and file caching both on; the callback runs once the
		// load has finished or failed.
		aq.id(jokeImage).image(
				"http://jokes.example/jokesproject/img/" + imageName, true,
				true, 0, 0, new BitmapAjaxCallback() {

					@Override
					public void callback(String url, ImageView iv, Bitmap bm,
							AjaxStatus status) {
						RelativeLayout rl = (RelativeLayout) iv.getParent();
						// The parent is made visible before the null check, so a failed load still
						// reveals the row, just without a new bitmap.
						aq.id(rl).visible();
						if (bm == null) {
							return;
						}
						iv.setScaleType(ScaleType.MATRIX);
						int width = bm.getWidth();
						int height = bm.getHeight();
						int Vwidth = iv.getWidth();
						// Scales to the view's width while keeping the aspect ratio. For example,
						// a 400x300 bitmap in an 800-wide view gives a ratio of 2.0 and an 800x600
						// bitmap. If either width is 0, such as before layout, the bitmap is shown
						// unscaled.
						if (width > 0 && Vwidth > 0) {
							float ratio = (float) Vwidth / width;
							Bitmap newbitMap = Bitmap.createScaledBitmap(bm,
									(int) (width * ratio),
									(int) (height * ratio), true);
							iv.setImageBitmap(newbitMap);

						} else {
							iv.setImageBitmap(bm);
						}
					}
				});

		// Queries the database on every bind. The result sets both the icon and the "1"/"0" text
		// that the favourite handler reads later.
		if (isFavourite(Integer.parseInt(item.get("_id")))) {
			((ImageView) view.findViewById(R.id.markfavourite))
					.setImageResource(R.drawable.favourite);
			FavouriteStatus.setText("1");
		} else {
			((ImageView) view.findViewById(R.id.markfavourite))
					.setImageResource(R.drawable.favourite_inactive);
			FavouriteStatus.setText("0");
		}
		view.findViewById(R.id.markfavourite).setOnClickListener(
				new OnClickListener() {

					@SuppressLint("ShowToast")
					@Override
					public void onClick(final View view) {
						ContentValues val = new ContentValues();
						// Searches the clicked icon's parent layout for the id and status views.
						// The handler therefore acts on whichever record the row shows now, not on
						// the position captured at bind time.
						LinearLayout r = (LinearLayout) view.getParent();
						TextView recordId = (TextView) r
								.findViewById(R.id.jokeId);
						TextView favStatus = (TextView) r
								.findViewById(R.id.fav_status);
						// Toggles from the stored text. Status "1" writes favourite "0" for that
						// _id and switches to the inactive icon; status "0" writes "1" and
						// switches to the active one. The text is updated too, so a second click
						// reverses the first without another query.
						favourite = Integer.parseInt(favStatus.getText()
								.toString());
						String criteria = "_id=" + recordId.getText();
						Log.e(TAG, "Update where " + criteria);
						if (favourite > 0) {
							val.put("favourite", "0");
							dbHelper.update("records", val, criteria);
							favourite = 0;
							favStatus.setText("0");
							((ImageView) view.findViewById(R.id.markfavourite))
									.setImageResource(R.drawable.favourite_inactive);
						} else {
							val.put("favourite", "1");
							dbHelper.update("records", val, criteria);
							favourite = 1;
							favStatus.setText("1");
							((ImageView) view.findViewById(R.id.markfavourite))
									.setImageResource(R.drawable.favourite);
						}
					}
				});
		// Tapping the row opens a popup with the share image and a share button; without a
		// connection, only a toast appears.
		view.setOnClickListener(new OnClickListener() {

			@SuppressLint("ShowToast")
			@Override
			public void onClick(final View view) {
				if (!isNetworkAvailable()) {
					Toast.makeText(cnt, "Make sure you have internet access",
							Toast.LENGTH_SHORT).show();
				} else {
					// Called before the dialog is built, on every tap that has a connection.
					activity.initAds();
					final Dialog dialog = new Dialog(cnt);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					// The window background is transparent, so only the custom_popup layout's own
					// background shows.
					dialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
					dialog.setContentView(R.layout.custom_popup);
					ImageView image = (ImageView) dialog
							.findViewById(R.id.shareImage);
					// Fetched through AQuery's caches, so the share button below can look up the
					// same URL.
					aq.id(image).image(
							"http://jokes.example/jokesproject/share.php?joke="
									+ imageName, true, true, 0, 0);

					dialog.findViewById(R.id.shareImageButton).setVisibility(
							View.VISIBLE);
					dialog.findViewById(R.id.shareImageButton)
							.setOnClickListener(new OnClickListener() {

								@SuppressLint("ShowToast")
								@Override
								public void onClick(View view) {
									Log.e(TAG, "ABC shared");
									// makeSharedFile turns what AQuery holds for that URL into a
									// file. If it returns null, the tap ends without sharing.
									File file = aq
											.makeSharedFile(
													"http://jokes.example/jokesproject/share.php?joke="
															+ imageName,
													imageName);
									if (file == null) {
										return;
									}
									Intent sharingIntent = new Intent(
											Intent.ACTION_SEND);
									Uri screenshotUri = Uri.fromFile(file);
									// Sends the file as a JPEG stream through the system chooser.
									sharingIntent.setType("image/jpeg");
									sharingIntent.putExtra(Intent.EXTRA_STREAM,
											screenshotUri);
									cnt.startActivity(Intent.createChooser(
											sharingIntent, "Share image using"));
								}
							});
					dialog.show();
				}
			}
		});
		// Unlike the row tap, this button opens the popup and starts the chooser as soon as the
		// image callback fires, with no extra tap.
		view.findViewById(R.id.allshare).setOnClickListener(
				new OnClickListener() {

					@SuppressLint("ShowToast")
					@Override
					public void onClick(View view) {

						if (!isNetworkAvailable()) {
							Toast.makeText(cnt,
									"Make sure you have internet access",
									Toast.LENGTH_SHORT).show();
						} else {

							final Dialog dialog = new Dialog(cnt);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.getWindow().setBackgroundDrawable(
									new ColorDrawable(Color.TRANSPARENT));
							dialog.setContentView(R.layout.custom_popup);
							ImageView image = (ImageView) dialog
									.findViewById(R.id.shareImage);
							aq.id(image)
									.image("http://jokes.example/jokesproject/share.php?joke="
											+ imageName, true, true, 0, 0,
											new BitmapAjaxCallback() {
												@Override
												public void callback(
														String url,
														ImageView iv, Bitmap bm,
														AjaxStatus status) {
													// Runs even when the bitmap is null; the chooser
													// opens only if makeSharedFile returns a file.
													iv.setImageBitmap(bm);
													File file = aq
															.makeSharedFile(
																	url,
																	imageName);
													if (file == null) {
														return;
													}
													Intent sharingIntent = new Intent(
															Intent.ACTION_SEND);
													Uri screenshotUri = Uri
															.fromFile(file);
													sharingIntent
															.setType("image/jpeg");
													sharingIntent
															.putExtra(
																	Intent.EXTRA_STREAM,
																	screenshotUri);
													cnt.startActivity(Intent
															.createChooser(
																	sharingIntent,
																	"Share image using"));
												}
											});
							dialog.show();

						}
					}
				});
		// Same flow as the share-all button, except that the intent is restricted to one package
		// before the chooser is built.
		view.findViewById(R.id.fbshare).setOnClickListener(
				new OnClickListener() {

					@SuppressLint("ShowToast")
					@Override
					public void onClick(View view) {

						if (!isNetworkAvailable()) {
							Toast.makeText(cnt,
									"Make sure you have internet access",
									Toast.LENGTH_SHORT).show();
						} else {

							final Dialog dialog = new Dialog(cnt);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.getWindow().setBackgroundDrawable(
									new ColorDrawable(Color.TRANSPARENT));
							dialog.setContentView(R.layout.custom_popup);
							ImageView image = (ImageView) dialog
									.findViewById(R.id.shareImage);
							aq.id(image)
									.image("http://jokes.example/jokesproject/share.php?joke="
											+ imageName, true, true, 0, 0,
											new BitmapAjaxCallback() {
												@Override
												public void callback(
														String url,
														ImageView iv, Bitmap bm,
														AjaxStatus status) {
													iv.setImageBitmap(bm);
													File file = aq
															.makeSharedFile(
																	url,
																	imageName);
													if (file == null) {
														return;
													}
													Intent sharingIntent = new Intent(
															Intent.ACTION_SEND);
													Uri screenshotUri = Uri
															.fromFile(file);
													sharingIntent
															.setType("image/jpeg");
													// Setting a package limits the intent to that single
													// app, so the chooser offers no other targets.
													sharingIntent
															.setPackage("com.facebook.katana");
													sharingIntent
															.putExtra(
																	Intent.EXTRA_STREAM,
																	screenshotUri);
													cnt.startActivity(Intent
															.createChooser(
																	sharingIntent,
																	"Share image using"));
												}
											});
							dialog.show();

						}
					}
				});

		// Same flow again, restricted to a different package name.
		view.findViewById(R.id.wapshare).setOnClickListener(
				new OnClickListener() {

					@SuppressLint("ShowToast")
					@Override
					public void onClick(View view) {

						if (!isNetworkAvailable()) {
							Toast.makeText(cnt,
									"Make sure you have internet access",
									Toast.LENGTH_SHORT).show();
						} else {

							final Dialog dialog = new Dialog(cnt);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.getWindow().setBackgroundDrawable(
									new ColorDrawable(Color.TRANSPARENT));
							dialog.setContentView(R.layout.custom_popup);
							ImageView image = (ImageView) dialog
									.findViewById(R.id.shareImage);
							aq.id(image)
									.image("http://jokes.example/jokesproject/share.php?joke="
											+ imageName, true, true, 0, 0,
											new BitmapAjaxCallback() {
												@Override
												public void callback(
														String url,
														ImageView iv, Bitmap bm,
														AjaxStatus status) {
													iv.setImageBitmap(bm);
													File file = aq
															.makeSharedFile(
																	url,
																	imageName);
													if (file == null) {
														return;
													}
													Intent sharingIntent = new Intent(
															Intent.ACTION_SEND);
													Uri screenshotUri = Uri
															.fromFile(file);
													sharingIntent
															.setType("image/jpeg");
													sharingIntent
															.setPackage("com.whatsapp");
													sharingIntent
															.putExtra(
																	Intent.EXTRA_STREAM,
																	screenshotUri);
													cnt.startActivity(Intent
															.createChooser(
																	sharingIntent,
																	"Share image using"));
												}
											});
							dialog.show();

						}
					}
				});
		// Returns the same view whether it was inflated or reused, now bound to this position's
		// record.
		return view;
	}
}
