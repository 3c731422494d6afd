/*
 * Runs the search screen for the current site. onCreate builds a category tree list and, when the
 * site has filtered categories, a checkable attribute tree list, and a FlipViewSwitcher flips
 * between the two when the tab fragment calls in. Tapping a leaf category or submitting a query
 * goes through openSpots, which adds q, c and a parameters to the site's map URI, starts
 * SpotActivity and finishes this screen. Queries with a fixed prefix go to handleDebugCommand
 * instead, which toggles debug flags or starts Volley requests whose listeners save an API key and
 * end in a restart dialog. Each dialog goes through the single currentDialog slot.
 */
package com.torrira.ucdroid.ucapp.ui.search;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.feedback.ImageCache;
import com.torrira.ucdroid.model.CategoryNode;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.network.ApiUrls;
import com.torrira.ucdroid.ui.adapter.TreeAdapter.TreeNode;
import com.torrira.ucdroid.map.FlipViewSwitcher;
import com.torrira.ucdroid.map.OfflineAwareActivity;
import com.torrira.ucdroid.api.JsonOptReader;
import com.torrira.ucdroid.api.ServiceUris;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.ui.spot.SpotActivity;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends OfflineAwareActivity {

  /**
   * onCreate reads the current site from this controller and uses the result without a null check.
   */
  private final static SiteManager controller = SiteManager.getInstance();

  // Substitution tables: row 0 is the plain alphabet, rows 1-4 are cycled per input position.
  private final static String[] charTables = {
    "abcdefghijklmnopqrstuvwxyz0123456789-ABCDEFGHIJKLMNOPQRSTUVWXYZ",
    "92cdf8ylrj70utg4-ovnmh61bwea2xzqpis5kSUPOMRCVBTYJWEZQHFAGKNXDLI",
    "zio2mycpsb639q8akdnwu1hvx0ertl-j7f4g5XKOSVTQLGIZCAJYDBFPEHNUMWR",
    "smi7k5chrjt8p2xwgu40-zqylbaon69fe1dv3CAEJYXBNIWTFRGVUPMKDOQZHLS",
    "ai5sto7uw1p8kglcf40x-b2j9vdmrey36hnzqUBAIZYVWXMDHFOTRSNKJGCELPQ"};
  
  
  /**
   * This overlay is shown while a request runs and hidden again by each response listener. It is
   * bound at the end of onCreate.
   */
  private LinearLayout progressBar;
  /**
   * Holds the site labels from the last site= command; servicesListener intersects the returned
   * services with this set.
   */
  private Set<String> filterSites;

  private FlipViewSwitcher listSwitcher;
  private SiteInfo currentSite;
  /**
   * Maps a tree depth to the node expanded at that depth, so expanding a node can collapse the one
   * already open at the same depth.
   */
  private Map<Integer, TreeNode> selectedItems = new HashMap<Integer, TreeNode>();
  /**
   * Holds the attribute nodes checked in the attribute list, in tap order; joinCheckedIds turns
   * them into the a parameter.
   */
  private List<CategoryNode> checkedAttributes = new ArrayList<CategoryNode>();
  private SearchTabsetFragment tabsetFragment;
  /**
   * Set in onCreate and pushed to the tab fragment in onResume.
   */
  private boolean hasAttributes;

  private RequestQueue requestQueue;
  private AlertDialog currentDialog = null;

  /**
   * Decrypts the body and parses it as a JSON object whose keys are labels and whose values carry
   * "key" and "if" fields. The entries are turned into three parallel rows (labels, keys,
   * interface ids) in iteration order, so two entries give a 3x2 array whose column 1 is the
   * second entry. Any exception skips the chooser, and the overlay is hidden either way.
   */
  private final Response.Listener<String> apiKeyListener = new Response.Listener<String>() {

    public void onResponse(String response) {
      try {
        response = decrypt(response);
        JSONObject jkeys = new JSONObject(response);
        int nitems = jkeys.length();
        // The column count comes from length() before iterating, so sindex fills exactly every
        // column.
        String[][] keys = new String[3][nitems];
        int sindex = 0;

        Iterator<String> itr = jkeys.keys();
        while (itr.hasNext()) {
          String key = itr.next();
          JSONObject value = jkeys.getJSONObject(key);
          keys[0][sindex] = key;
          keys[1][sindex] = value.getString("key");
          keys[2][sindex] = value.getString("if");
          sindex++;
        }
        showApiKeyChooser(keys);

      } catch(Exception ex) {
      }

      progressBar.setVisibility(View.GONE);
    }
  };

  /**
   * A failed key request only hides the overlay and shows no message.
   */
  private final Response.ErrorListener errorListener = new Response.ErrorListener() {
    public void onErrorResponse(VolleyError error) {
      progressBar.setVisibility(View.GONE);
    }
  };

  /**
   * apiKeyListener or errorListener hides the overlay again once the plain-string response
   * arrives.
   */
  private void fetchApiKeys() {
    progressBar.setVisibility(View.VISIBLE);

    String url = ApiUrls.BASE_API_KEY_URL;
    StringRequest request = new StringRequest(Request.Method.GET,
                           url, apiKeyListener, errorListener);
    requestQueue.add(request);
  }

  /**
   * Keeps only the labels from the site= command that also appear among the returned services. If
   * none match, an error dialog ends the flow; otherwise the key is saved with the matched labels
   * and a restart that clears data is offered. For example, a filter of {a, b} against services b
   * and c saves {b}.
   */
  private final Response.Listener<JSONObject> servicesListener = new Response.Listener<JSONObject>() {
    public void onResponse(JSONObject response) {
      progressBar.setVisibility(View.GONE);
      final JSONArray sa = JsonOptReader.optJSONArray(response, "services");
      if (sa == null) {
        showErrorDialog("Return json array is empty.");
        return;
      }

      List<SiteInfo> sites = SiteInfo.fromJsonArray(sa, false);
      Set<String> filtered = new HashSet<String>();
      for(SiteInfo site : sites) {
        String sname = site.getSiteLabel();
        if (filterSites.contains(sname)) {
          filtered.add(sname);
        }
      }
      if (filtered.isEmpty()) {
        showErrorDialog("Filter site dose not exist.");
        return;

      } else {
        String apiKey = "YOUR_API_KEY";
        String interfaceId = "YOUR_INTERFACE_ID";
        AppCommon.getInstance().saveApiKey(apiKey, interfaceId, filtered);

        String message = null;
        // clearApplicationUserData needs API 19, so on older devices the dialog only asks the user
        // to clear data by hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
          message = "Android4.4未満：データを消してから再起動のこと";

        }
        showRestartDialog(message, true);
      }
    }
  };

  private final Response.ErrorListener servicesErrorListener = new Response.ErrorListener() {
    public void onErrorResponse(VolleyError error) {
      progressBar.setVisibility(View.GONE);
      // Volley's message can be null, and then the dialog shows only its title.
      showErrorDialog(error.getMessage());
    }
  };

  /**
   * Each position i uses row 1 + (i % 4): positions 0, 4 and 8 use row 1, and position 5 uses row
   * 2. A character at index k of that row becomes the character at index k of row 0. Characters
   * missing from the row, such as the comma, pass through unchanged. The result is split on commas
   * into filterSites, and the services list is then requested.
   */
  private void filterBySite(String input) {
    int size = input.length();
    // Empty input is rejected before the overlay appears, so no request starts.
    if (size == 0) {
      showErrorDialog("No input on right side.");
      return;
    }

    progressBar.setVisibility(View.VISIBLE);
    StringBuilder outbuf = new StringBuilder();
    for(int i = 0; i < size; i++) {
      String c = input.substring(i, i + 1);
      String table = charTables[1 + (i % 4)];
      int index = table.indexOf(c);
      if (index != -1) {
        String decoded = charTables[0].substring(index, index + 1);
        outbuf.append(decoded);
      } else {
        outbuf.append(c);
      }
    }

    // String.split drops trailing empty pieces, but a doubled comma still adds an empty label to
    // the set.
    filterSites = new HashSet<String>(Arrays.asList(outbuf.toString().split(",")));

    String apiKey = "YOUR_API_KEY";
    String interfaceId = "YOUR_INTERFACE_ID";
    Uri uri = ServiceUris.servicesUri(apiKey, interfaceId);
    JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                           uri.toString(),
                           null, servicesListener, servicesErrorListener);
    requestQueue.add(request);
  }

  /**
   * With a null anchor this creates the adapter and hangs the top-level nodes on it. Recursive
   * calls attach children to the parent tree node and return null, so only the top call's return
   * value is used. A null or empty child list ends the recursion.
   */
  private SearchItemAdapter buildAttributeTree(List<CategoryNode> cnodes, TreeNode anchor) {
    if (cnodes == null || cnodes.size() == 0) {
      return null;
    }
    SearchItemAdapter adapter = null;
    if (anchor == null) {
      adapter = new SearchItemAdapter();
    }
    for(CategoryNode node : cnodes) {
      TreeNode cur = (adapter != null)
          ? adapter.addChild(node, 1)
          : anchor.addChild(node, 1);

      buildAttributeTree(node.getChildren(), cur);
    }
    return adapter;
  }

  /**
   * Joins the checked ids in check order; ids 3 and 7 give "3,7". The countdown keeps a trailing
   * comma off. When nothing is checked it returns null, so openSpots leaves out the a parameter.
   */
  private String joinCheckedIds() {
    int remaining = checkedAttributes.size();
    if (remaining == 0) {
      return null;
    }
    StringBuilder ids = new StringBuilder();
    for(CategoryNode node : checkedAttributes) {
      ids.append(String.valueOf(node.getId()));
      remaining--;
      if (remaining > 0) {
        ids.append(",");
      }
    }
    return ids.toString();
  }

  /**
   * Uses the same recursion as buildAttributeTree, with one difference for parents below depth 2.
   * Before their first real child they receive a childless copy of their own data. Tapping a node
   * with children only expands it, so this copy is what lets the parent category itself reach
   * openSpots.
   */
  private SearchCategoryAdapter buildCategoryTree(List<CategoryNode> cnodes, TreeNode anchor) {
    if (cnodes == null || cnodes.size() == 0) {
      return null;
    }

    SearchCategoryAdapter adapter = null;
    if (anchor == null) {
      adapter = new SearchCategoryAdapter();
    }
    boolean firstChild = true;
    for(CategoryNode node : cnodes) {
      TreeNode cur;
      if (adapter != null) {
        cur = adapter.addChild(node, 0);

      } else {
        if (firstChild) {
          // Shallow parents get their own entry repeated as the first child.
          if (anchor.getDepth() < 2) {
            anchor.addChild(anchor.getData(), 0);
          }
          firstChild = false;
        }
        cur = anchor.addChild(node, 0);
      }
      buildCategoryTree(node.getChildren(), cur);
    }
    return adapter;
  }

  /**
   * Base64-decodes the body, decrypts it with AES/CBC/PKCS5Padding using a fixed key and IV parsed
   * from hex, and reads the plaintext as UTF-8. A mismatched key or IV, or a damaged body, throws
   * to the caller.
   */
  private String decrypt(String encrypted) throws UnsupportedEncodingException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    final byte[] decoded = Base64.decode(encrypted, Base64.DEFAULT);
    final byte[] keyBytes = hexToBytes("YOUR_AES_KEY_HEX");
    final byte[] ivBytes = hexToBytes("YOUR_AES_IV_HEX");;

    final SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
    final IvParameterSpec iv = new IvParameterSpec(ivBytes);
    final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, key, iv);
    byte[] raw = cipher.doFinal(decoded);
    return new String(raw, "UTF-8");
  }

  // Hidden commands entered in the search box.
  private boolean handleDebugCommand(String query) {
    // Returns true only when the rest of the query after this prefix matches a command, which
    // stops openSpots from searching. A prefixed but unknown command returns false and is searched
    // as ordinary text, prefix included, because only the local copy was shortened.
    final String prefix = "#secret...:";
    if (query.startsWith(prefix)) {
      query = query.substring(prefix.length());
      if (query.equals("apikey")) {
        fetchApiKeys();
        return true;

      } else if (query.startsWith("site=")) {
        query = query.substring("site=".length());
        filterBySite(query);
        return true;

      } else if (query.equals("dbg=on")) {
        AppCommon.getInstance().setDebugMenuEnabled(true);
        // Passing false means OK only sends the shutdown broadcast and keeps app data.
        showRestartDialog("Debug Menu ON.", false);
        return true;

      } else if (query.equals("dbg=off")) {
        AppCommon.getInstance().setDebugMenuEnabled(false);
        showRestartDialog("Debug Menu OFF.", false);
        return true;

      } else if (query.equals("mapdbg=on")) {
        AppCommon.getInstance().setMapDebug(true);
        showRestartDialog("Debug Map Mode ON.", false);
        return true;

      } else if (query.equals("mapdbg=off")) {
        AppCommon.getInstance().setMapDebug(false);
        showRestartDialog("Debug Map Mode OFF.", false);
        return true;
      }
    }
    return false;
  }

  /**
   * Reads two hex digits per byte: "0aff" gives 10 and (byte) 0xFF, which is -1. An odd trailing
   * digit is ignored, and a non-hex pair throws NumberFormatException.
   */
  private byte[] hexToBytes(String hexString) {
    byte[] ret = new byte[hexString.length() / 2];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = (byte) Integer.parseInt(
        hexString.substring(i * 2, (i + 1) * 2), 16);
    }
    return ret;
  }

  /**
   * Clearing the slot makes repeat calls do nothing.
   */
  private void dismissDialog() {
    if (currentDialog != null) {
      currentDialog.dismiss();
      currentDialog = null;
    }
  }

  /**
   * The fragment comes from the layout, so this has to run after setContentView.
   */
  private void bindTabsetFragment() {
    FragmentManager fm = getSupportFragmentManager();
    tabsetFragment = (SearchTabsetFragment)fm.findFragmentById(R.id.fragment_search_tabset);
  }

  /**
   * Row 0 supplies the visible labels. Picking entry n saves keys[1][n] and keys[2][n] with no
   * site filter, then offers a restart that clears data.
   */
  private void showApiKeyChooser(final String[][] keys) {
    dismissDialog();

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("基盤サービス\nChoose ApiKey for:");
    builder.setItems(keys[0], new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        AppCommon.getInstance().saveApiKey(
          keys[1][which], keys[2][which], null);

        String message = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
          message = "Android4.4未満：データを消してから再起動のこと";
        }
        showRestartDialog(message, true);
      }
    });
    builder.setNegativeButton(R.string.cancel,
                              new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dismissDialog();
      }
    });
    currentDialog = builder.show();
  }

  /**
   * The dialog cannot be cancelled, so it stays until OK dismisses it.
   */
  private void showErrorDialog(String message) {
    dismissDialog();

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Error!");
    if (message != null) {
      builder.setMessage(message);
    }
    builder.setCancelable(false);
    builder.setPositiveButton(R.string.ok,
                              new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dismissDialog();
      }
    });
    currentDialog = builder.show();
  }

  /**
   * On OK, when clearData is set and the device is on API 19 or later, ActivityManager wipes the
   * app's user data, which also stops the app. Otherwise a shutdown broadcast is sent.
   */
  private void showRestartDialog(String message, final boolean clearData) {
    dismissDialog();

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Please restart the app!");
    if (message != null) {
      builder.setMessage(message);
    }
    builder.setCancelable(false);
    builder.setPositiveButton(R.string.ok,
                              new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (clearData && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          ActivityManager manager = (ActivityManager)SearchActivity.this
            .getSystemService(Context.ACTIVITY_SERVICE);
          manager.clearApplicationUserData();

        } else {
          SearchActivity.this
            .sendBroadcast(new Intent("com.torrira.ucdroid.ucapp.action.KOKOSIL_SHUTDOWN"));
        }
      }
    });
    currentDialog = builder.show();
  }

  @Override
  protected String getPageName() {
    return "SearchActivity";
  }

  /**
   * For example, query "cafe" with no category and attributes 3 and 7 adds q=cafe and a with value
   * 3,7. The activity finishes after starting SpotActivity, so back navigation skips the search
   * screen.
   */
  public void openSpots(String query, CategoryNode category) {
    Uri.Builder builder = currentSite.buildMapUri().buildUpon();
    if (query != null) {
      if (handleDebugCommand(query)) {
        return;
      }
      builder.appendQueryParameter("q", query);
    }
    if (category != null) {
      builder.appendQueryParameter("c", String.valueOf(category.getId()));
    }
    String attributes = joinCheckedIds();
    if (attributes != null) {
      builder.appendQueryParameter("a", attributes);
    }
    startActivity(new Intent(SearchActivity.this, SpotActivity.class)
                      .setData(builder.build()));
    finish();
  }

  /**
   * Called by the tab fragment when the attribute tab is chosen.
   */
  public void showAttributeList() {
    listSwitcher.showView(2);
  }

  public void showCategoryList() {
    listSwitcher.showView(1);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search);

    // The request queue has to be set before any debug command can queue a request.
    requestQueue = ImageCache.getInstance().getRequestQueue();
    bindTabsetFragment();
    ListView categoryListView = (ListView)findViewById(R.id.listview_category);
    ListView attributeListView = (ListView)findViewById(R.id.listview_attribute);

    currentSite = controller.getCurrentSite();
    SearchCategoryAdapter cadapter = buildCategoryTree(currentSite.getCategoryTree(), null);
    categoryListView.setAdapter(cadapter);

    // Tapping an expanded node collapses it and drops it from selectedItems. Tapping a collapsed
    // parent first collapses whatever was open at the same depth, so one branch per depth stays
    // open. Tapping a leaf searches that category.
    categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TreeNode node = (TreeNode)parent.getItemAtPosition(position);
        int index = node.getDepth();
        if (node.isExpanded()) {
          selectedItems.remove(index);
          node.collapse();
        } else if (node.hasChildren()) {
          if (selectedItems.containsKey(index)) {
            selectedItems.get(index).collapse();
          }
          node.expand();
          selectedItems.put(index, node);
        } else {
          CategoryNode cnode = (CategoryNode)node.getData();
          openSpots(null, cnode);
        }
      }
    });

    hasAttributes = false;
    // The attribute list gets an adapter, and its tab is shown, only when the filtered tree is
    // non-empty.
    List<CategoryNode> attributes = currentSite.getFilteredCategoryTree();
    if (attributes != null && attributes.size() > 0) {
      SearchItemAdapter aadapter = buildAttributeTree(attributes, null);
      attributeListView.setAdapter(aadapter);
      hasAttributes = true;
      attributeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        // Toggles the node's flag and its row checkbox, and keeps checkedAttributes in step. The
        // fragment's summary checkbox shows whether at least one attribute is checked.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          TreeNode node = (TreeNode)parent.getItemAtPosition(position);
          ImageView checkbox = (ImageView)view.findViewById(R.id.imageview_left);
          CategoryNode cnode = (CategoryNode)node.getData();
          if (node.isFlagged()) {
            node.setFlagged(false);
            checkbox.setImageResource(R.drawable.search_checkbox0);
            checkedAttributes.remove(cnode);
          } else {
            node.setFlagged(true);
            checkbox.setImageResource(R.drawable.search_checkbox1);
            checkedAttributes.add(cnode);
          }
          tabsetFragment.setCheckboxChecked(checkedAttributes.size() > 0);
        }
      });
    }

    // The category list shows first, which matches the fragment's default categoryTabSelected of
    // true.
    listSwitcher = new FlipViewSwitcher(findViewById(R.id.container_body),
                                        categoryListView, attributeListView);
    showCategoryList();

    // Consume clicks so they don't reach the views under the progress overlay.
    progressBar = (LinearLayout) findViewById(R.id.progress_bar);
    progressBar.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // attributeButton is bound only in the fragment's onActivityCreated, so this call depends on
    // that having run before onResume.
    tabsetFragment.setAttributeTabVisible(hasAttributes);
  }
}
