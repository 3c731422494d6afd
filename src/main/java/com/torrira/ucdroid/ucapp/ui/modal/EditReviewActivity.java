/*
 * Runs the screen where a logged-in user writes a new review or spot-news post for a place, or
 * edits an existing one, and uploads it. bindIntent reads the intent extras to choose new-post or
 * edit mode and sets up the form. A shared text watcher shows the save area only while both title
 * and body hold text. A picked photo comes back through onActivityResult and is shown by
 * loadPhotoPreview. submitReview sends a multipart body (a JSON part plus an optional JPEG) by
 * POST or PUT through the shared Volley queue, and the two callbacks hide the progress overlay and
 * report the result. imageUri is the state that preview, delete and upload share.
 */
package com.torrira.ucdroid.ucapp.ui.modal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.feedback.ImageCache;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.model.Article;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.network.ApiUrls;
import com.torrira.ucdroid.network.EntityApiRequest;
import com.torrira.ucdroid.map.OfflineAwareActivity;
import com.torrira.ucdroid.ucapp.controller.SiteManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;

public class EditReviewActivity extends OfflineAwareActivity {

	@Override
	protected String getPageName() {
		return "EditReviewActivity";
	}

	private LinearLayout progressBar;

	private ModalTitlebarFragment titlebarFragment;

	/**
	 * spot is the place the post is attached to; content is non-null only in edit mode, which
	 * makes submitReview use PUT; spotNews picks the JSON kind and the header styling.
	 */
	private Place spot;
	private Article content;
	private boolean spotNews;

	private TextView spotNameView;

	private EditText titleEdit;

	private ImageButton photoAddButton;

	private ViewGroup photoContainer;
	private ImageView photoImage;
	private ImageButton photoDeleteButton;
	/**
	 * A null imageUri means no photo: the JSON then sends "image":null and no binary part is
	 * added. A content scheme marks a freshly picked image; any other scheme is a thumbnail URL
	 * from the item being edited.
	 */
	private Uri imageUri = null; 
	/**
	 * Preview bitmap owned by the activity; it is recycled before a new preview replaces it and
	 * again in onDestroy.
	 */
	private Bitmap imageBitmap = null;

	/**
	 * Stream handed to the multipart builder; it is kept as a field so onDestroy can close it.
	 */
	private InputStream imageStream = null;

	private EditText bodyEdit;

	private RadioGroup visibilityGroup;
	private RatingBar ratingBar;

	private ViewGroup saveContainer;

	private ImageButton saveButton;

	/**
	 * Resets the text and photo only; the rating and visibility choice keep their current values.
	 */
	public void clearInputs(){
		titleEdit.getEditableText().clear();
		bodyEdit.getEditableText().clear();
		imageUri = null;
		setPhotoVisible(false);
	}

	private TextWatcher inputWatcher = new TextWatcher(){

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Both fields are read on every change because this one watcher is attached to both
			// EditTexts. For example, a title of "  " with a body of "x" trims to empty, so the
			// save area stays GONE.
			int vis = View.GONE;
			String title = titleEdit.getText().toString().trim();
			String body = bodyEdit.getText().toString().trim();
			if(title.length() > 0
			&& body.length() > 0){
				vis = View.VISIBLE;
			}
			saveContainer.setVisibility(vis);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};


	private View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {

			switch(v.getId()){
			case R.id.imagebutton_photo_add:

				// Request code 1 must match the check in onActivityResult.
				Intent imageSelectIntent = new Intent(Intent.ACTION_PICK);
				imageSelectIntent.setType("image/*");
				startActivityForResult(imageSelectIntent, 1);
				break;

			case R.id.imagebutton_photo_delete:

				// Clearing imageUri is enough to drop the photo from the upload, because
				// submitReview and buildReviewJson both test it.
				imageUri = null;
				setPhotoVisible(false);
				break;

			case R.id.imagebutton_save:

				submitReview();
				break;
			}
		}
	};

	private void submitReview(){

		// The overlay swallows clicks (see onCreate), so the form stays blocked until one of the
		// callbacks hides it again.
		progressBar.setVisibility(View.VISIBLE);

		SiteInfo site = SiteManager.getInstance().getCurrentSite();

		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

		String json = buildReviewJson(site.getLang());
		multipartEntityBuilder.addPart("json", new StringBody(json, ContentType.APPLICATION_JSON));

		if(imageUri != null){
			
			// Picked content URIs go through downscaling; other URIs are read from Volley's cache.
			// If no stream can be opened, the image part is left out.
			if(imageUri.getScheme().equals("content")){
				prepareImageStream();
			}else{
				try {
					imageStream = openImageStream(imageUri);
				} catch (IOException err) {
					imageStream = null;
					;
				}
			}
			if(imageStream != null){
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
				String fileName = dateFormat.format(new Date(System.currentTimeMillis())) + ".jpg";
				// The part name "review_image" matches the placeholder that buildReviewJson writes
				// into the "image" field.
				multipartEntityBuilder.addBinaryBody("review_image", imageStream, ContentType.create("image/jpeg"), fileName);
			}
		}
		
		Uri entUri;
		int method;
		// Edit mode sends PUT to the item's own path; new posts send POST to the collection URI.
		if(content != null){
			// update the existing content
			method = Request.Method.PUT;
			entUri = ApiUrls.Contents.getContentPathUri(content.getUcodeKey());
		}else{
			// create new content
			method = Request.Method.POST;
			entUri = ApiUrls.Contents.getAllContentsUri();
		}
		HttpEntity entity = multipartEntityBuilder.build();

		EntityApiRequest request = new EntityApiRequest(site, method, entUri.toString(), 
				entity, postSuccessCallback, postFailureCallback);

		// This is the same queue whose disk cache openImageStream reads.
		ImageCache.getInstance().getRequestQueue().add(request);
	}

	private String buildReviewJson(String lang){

		String desiredJson;

		// The star rating is truncated, so 3.5 stars is sent as 3.
		int rate = (int)ratingBar.getRating();
		// Backslashes are doubled first so the backslashes added before quotes are not doubled
		// again. CRLF is then collapsed to LF, and any remaining CR or LF becomes a literal
		// backslash-n. For example, a"b + CRLF + c becomes a\"b\nc.
		String title = titleEdit.getText().toString().replace("\\", "\\\\").replace("\"", "\\\"")
				.replaceAll("\r\n", "\n").replaceAll("[\n\r]", "\\\\n");
		String kind = spotNews ? "SpotNews" : "Review";
		String comment = bodyEdit.getText().toString().replace("\\", "\\\\").replace("\"", "\\\"")
				.replaceAll("\r\n", "\n").replaceAll("[\n\r]", "\\\\n");
		// Either the bare JSON literal null or a quoted string naming the multipart part.
		String image = imageUri == null ? "null" : "\"review_image\"";
		String ucode = spot.getUcodeKey();
		// Only the public radio button yields "public"; any other id, including -1 when nothing is
		// checked, yields "private".
		int privacy = visibilityGroup.getCheckedRadioButtonId();
		String status = privacy == R.id.radio_button_public ? "public" : "private";

		desiredJson = String.format(
				"{\"content\":{\"rate\":%d,\"lang\":\"%s\",\"title\":\"%s\",\"class\":{\"id\":\"%s\"},\"description\":\"%s\",\"image\":%s,\"spot\":{\"ucode\":\"%s\"},\"status\":\"%s\"}}", 
				rate, lang, title, kind, comment, image, ucode, status);

		return desiredJson;
	}

	private final Response.Listener<String> postSuccessCallback
	= new Response.Listener<String>(){

		@Override
		public void onResponse(String response) {

			// On success the overlay is hidden, a toast is shown and the screen closes.
			progressBar.setVisibility(View.GONE);

			Toast.makeText(EditReviewActivity.this, R.string.msg_post_review_success, Toast.LENGTH_LONG).show();
			finish();
		}

	};

	private final Response.ErrorListener postFailureCallback 
	= new Response.ErrorListener(){

		@Override
		public void onErrorResponse(VolleyError error) {
			progressBar.setVisibility(View.GONE);
			// When checkSessionExpired returns true it has handled the error, so the failure toast
			// is skipped. The activity is not finished in either case, so the inputs stay for
			// another attempt.
			if(LoginActivity.checkSessionExpired(EditReviewActivity.this, error)){
				return;
			}

			Toast.makeText(EditReviewActivity.this, R.string.msg_post_review_fail, Toast.LENGTH_LONG).show();
		}
	};

	// Downscales images larger than 640px into a temporary JPEG before upload
	private void prepareImageStream(){

		InputStream is;

		Bitmap imageOrigin = null, imageResized = null;

		try {
			imageOrigin = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
			int sourceHeight = imageOrigin.getHeight();
			int sourceWidth = imageOrigin.getWidth();
			// The longer side is scaled to 640 and the aspect ratio kept. A 1920x1080 image takes
			// the else branch: the ratio is 640/1920, giving 640x360. An 800x800 image takes the
			// first branch and becomes 640x640. Images with both sides at 640 or less are streamed
			// unchanged from the resolver.
			int targetLength = 640;

			if(sourceHeight > targetLength || sourceWidth > targetLength){
				double heightRatio;
				int targetHeight, targetWidth;
				if(sourceHeight >= sourceWidth){
					heightRatio = (double)targetLength/sourceHeight;
					targetHeight = targetLength;
					targetWidth = (int)(sourceWidth*heightRatio);
				}else{
					heightRatio = (double)targetLength/sourceWidth;
					targetWidth = targetLength;
					targetHeight = (int)(sourceHeight*heightRatio);
				}

				imageResized = Bitmap.createScaledBitmap(imageOrigin, targetWidth, targetHeight, false); 

				// temp.jpg sits in app-private storage and is overwritten on each submit. The
				// stream is closed before reopening so the written JPEG can be read back.
				OutputStream os = openFileOutput("temp.jpg", MODE_PRIVATE);

				imageResized.compress(Bitmap.CompressFormat.JPEG, 100, os);
				os.close();

				is = openFileInput("temp.jpg");

			}else{
				is = getContentResolver().openInputStream(imageUri);
			}
			// If an exception is thrown, the method leaves this field unassigned.
			imageStream = is;

		} catch (FileNotFoundException err) {
			;
		} catch (IOException err) {
			;
		} finally{
			// The bitmaps can be recycled here because the upload reads from the file or the
			// resolver stream, not from these objects.
			if(imageOrigin != null){
				imageOrigin.recycle();
			}
			if(imageResized != null){
				imageResized.recycle();
			}
		}
	}

	private void loadPhotoPreview(){

		Bitmap imageOrigin = null;

		if(imageBitmap != null){
			// The view is detached from the old bitmap before recycling, so it never draws a
			// recycled one.
			photoImage.setImageBitmap(null);
			imageBitmap.recycle();
			imageBitmap = null;
		}

		try {
			if(imageUri.getScheme().equals("content")){
				imageOrigin = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
				int originHeight = imageOrigin.getHeight();
				int originWidth = imageOrigin.getWidth();

				// A zero dimension would make the scale divide by zero; returning leaves the photo
				// area as it was.
				if(originHeight <= 0 || originWidth <= 0){
					return;
				}

				// The thumbnail is one third of the screen height, with the width kept in
				// proportion. On a 1920-pixel-tall screen, a 3000-wide by 4000-tall photo gives
				// 640/4000 = 0.16, so the result is 480x640.
				int thumbHeight = UrlUtils.getScreenHeight(this)/3;
				int thumbWidth =  (int)(originWidth*((double)thumbHeight/originHeight));

				imageBitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, imageOrigin.getConfig());

				Canvas canvas = new Canvas(imageBitmap);
				Rect originRect = new Rect(0, 0, originWidth, originHeight);
				Rect thumbRect = new Rect(0, 0, thumbWidth, thumbHeight);
				canvas.drawBitmap(imageOrigin, originRect, thumbRect, null);
			}else{
				// Because the stream wraps an in-memory array, available() reports the whole
				// cached entry, so the array holds the full image.
				InputStream is = openImageStream(imageUri);
				int byteSize = is.available();
				byte[] bytearray = new byte[byteSize];
				is.read(bytearray);
				is.close();
				imageBitmap = BitmapFactory.decodeByteArray(bytearray, 0, byteSize);
			}

			// This is reached only if loading succeeded; an exception leaves the photo area
			// unchanged.
			photoImage.setImageBitmap(imageBitmap);
			setPhotoVisible(true);

		} catch (FileNotFoundException err) {
			;
		} catch (IOException err) {
			;
		} finally{
			if(imageOrigin != null){
				imageOrigin.recycle();
			}
		}
	}

	private BufferedInputStream openImageStream(Uri imageUri) throws IOException{

		// The body of the URL's entry in Volley's disk cache; a missing entry reads as a missing file.
		Cache.Entry entry = ImageCache.getInstance().getRequestQueue().getCache().get(imageUri.toString());
		if (entry == null) { throw new FileNotFoundException(imageUri.toString()); }
		// Only bytes already held in the shared queue's cache can be read; no network fetch
		// happens here.
		BufferedInputStream is = new BufferedInputStream(new ByteArrayInputStream(entry.data));

		return is;
	}


	@Override
	protected void onActivityResult(int requestCode, int result, Intent data){

		super.onActivityResult(requestCode, result, data);

		// The result code is not checked; only a non-null data URI triggers a preview.
		if(requestCode == 1){
			if(data != null){

				imageUri = data.getData();
				if(imageUri != null){
					loadPhotoPreview();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If login is required, the activity finishes before the layout is set, so no view field
		// is assigned.
		if(LoginActivity.requireLogin(this)) {
			finish();
			return;
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_edit_review);

		findTitlebar();

		spotNameView = (TextView)findViewById(R.id.textview_spotname);

		titleEdit = (EditText)findViewById(R.id.edittext_title);
		titleEdit.addTextChangedListener(inputWatcher);

		photoAddButton = (ImageButton)findViewById(R.id.imagebutton_photo_add);
		photoAddButton.setOnClickListener(clickListener);

		photoContainer = (ViewGroup)findViewById(R.id.container_photo);
		photoImage = (ImageView)findViewById(R.id.imageview_photo);

		photoDeleteButton = (ImageButton)findViewById(R.id.imagebutton_photo_delete);
		photoDeleteButton.setOnClickListener(clickListener);

		bodyEdit = (EditText)findViewById(R.id.edittext_body);
		bodyEdit.addTextChangedListener(inputWatcher);

		visibilityGroup = (RadioGroup)findViewById(R.id.radio_group);
		ratingBar = (RatingBar)findViewById(R.id.rating_bar);

		saveContainer = (ViewGroup)findViewById(R.id.container_save);

		saveButton = (ImageButton)findViewById(R.id.imagebutton_save);
		saveButton.setOnClickListener(clickListener);

		progressBar = (LinearLayout)findViewById(R.id.progress_bar);
		// The empty listener makes the overlay consume taps, so the buttons underneath cannot be
		// pressed during an upload.
		progressBar.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Do Nothing on Progress Bar Container Click
			}
		});

		// bindIntent writes into the views, so it must run after all of them are found.
		bindIntent(getIntent());
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

		try {
			if(imageBitmap != null) { imageBitmap.recycle(); }
			if(imageStream != null) { imageStream.close(); }

		} catch (IOException err) {
			;
		}
	}
	
	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		
		// Rebinding overwrites the fields only in edit mode; in new-post mode any text already
		// typed is kept.
		bindIntent(intent);
	}

	private void bindIntent(Intent intent){
		if(intent == null){
			finish();
			return;
		}
		Bundle extras = intent.getExtras();
		if(extras == null){
			finish();
			return;
		}
		spot = extras.getParcelable("SPOT_INFO");
		// SPOT_INFO present means a new post. Otherwise CONTENT_INFO is read, its first spot is
		// used, and the kind string decides spot news.
		if(spot != null){	// New Review/SpotNews
			content = null;
			spotNews = extras.getBoolean("IS_SPOTNEWS");

		}else{	// Re-Edit Review/SpotNews
			content = extras.getParcelable("CONTENT_INFO");
			spot = (Place)content.getSpots().get(0);

			spotNews = "SpotNews".equals(content.getKind());

			fillInputsFrom(content);
		}

		spotNameView.setText(spot.getTitle());

		// Spot news hides the rating container, but buildReviewJson still sends the rating bar's
		// value.
		if(spotNews){
			titlebarFragment.setTitlebarWithRight(
					com.torrira.ucdroid.R.drawable.bg_style_titlebar_back_btn,
					com.torrira.ucdroid.R.string.spotnews,
					com.torrira.ucdroid.R.drawable.bg_style_titlebar_delete_btn
					);
			titleEdit.setHint(R.string.hint_title_spotnews);
			bodyEdit.setHint(R.string.hint_comment_spotnews);

			((LinearLayout)findViewById(R.id.container_header)).setBackgroundColor(Color.parseColor("#e94f06"));
			((ImageView)findViewById(R.id.imageview_icon)).setImageResource(R.drawable.review_icon_spotnews);

			((LinearLayout)findViewById(R.id.container_rating)).setVisibility(View.GONE);

		}else{
			titlebarFragment.setTitlebarWithRight(
					com.torrira.ucdroid.R.drawable.bg_style_titlebar_back_btn,
					com.torrira.ucdroid.R.string.review,
					com.torrira.ucdroid.R.drawable.bg_style_titlebar_delete_btn
					);
			titleEdit.setHint(R.string.hint_title_review);
			bodyEdit.setHint(R.string.hint_comment_review);

			((LinearLayout)findViewById(R.id.container_header)).setBackgroundColor(Color.parseColor("#2b8dcd"));
			((ImageView)findViewById(R.id.imageview_icon)).setImageResource(R.drawable.review_icon);
		}
	}

	/**
	 * The thumbnail URL becomes imageUri, so an edit that keeps the photo re-uploads it through
	 * the cache path in submitReview. Any status other than "private" selects public.
	 */
	private void fillInputsFrom(Article content){

		titleEdit.setText(content.getTitle());

		String imageUrl = content.getThumbnail();
		if(imageUrl != null){
			imageUri = Uri.parse(imageUrl);
			loadPhotoPreview();
		}
		
		bodyEdit.setText(content.getSummary());

		int privacyId;
		privacyId = content.getStatus().equals("private") ? 
				R.id.radio_button_private : R.id.radio_button_public;
		visibilityGroup.check(privacyId);

		ratingBar.setRating(content.getReviewRate());
	}

	/**
	 * Must run before bindIntent, which calls setTitlebarWithRight on this fragment.
	 */
	private void findTitlebar(){
		titlebarFragment  = 
				(ModalTitlebarFragment)getSupportFragmentManager().findFragmentById(com.torrira.ucdroid.R.id.fragment_titlebar_edit_review);
	}

	/**
	 * The add button and the photo container are never both visible.
	 */
	private void setPhotoVisible(boolean visible){

		if(visible){
			photoAddButton.setVisibility(View.GONE);
			photoContainer.setVisibility(View.VISIBLE);
		}else{
			photoAddButton.setVisibility(View.VISIBLE);
			photoContainer.setVisibility(View.GONE);
		}
	}
}
