/*
 * Shows the favorite foods stored in the local database as a list, with an optional alphabetical
 * jump index and an optional search box, and lets the user open details, start a diary entry or
 * delete the selected favorite from a small action bar. When the local table is empty or the user
 * picks refresh, LoadFavoritesTask mirrors the server's marker list into the database and the list
 * is redrawn through refreshList. The AsyncTask subclasses share the fragment's busy flag,
 * progressDialog, resultCode and resultMessage: each sets busy in onPreExecute, writes the result
 * fields in the background and clears busy in its result method. Dialog results come back through
 * handler, which starts the matching task.
 */
package de.garmenia.foodlogger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FavoritesFragment extends Fragment
{

  /**
   * Message of the progress dialog currently shown; kept so onActivityCreated can show the same
   * text again after the fragment is reattached.
   */
  public String statusMessage = "";
  /**
   * Static, so one value is shared by every instance; onCreate sets it through
   * NutritionPrefs.decodeValue and it is appended as the apikey query parameter to each request
   * URL built here.
   */
  private static String apiKey;
  /**
   * Read from the preferences and passed through NutritionPrefs.decodeValue in onCreate; together
   * with credentialB it goes to every HTTP and loader call made by the tasks below.
   */
  private static String credentialA;
  private static String credentialB;
  private final String secretToken = "YOUR_SECRET_HERE";
  /**
   * Outcome of the last background step, written on the worker thread and read in the task's
   * onPostExecute. 200 is treated as success; any other value, including a ConnectionChecker
   * status when offline, is passed to ErrorDialogHelper together with resultMessage.
   */
  private int resultCode;
  public String title = "";
  /**
   * First visible row that refreshList scrolls to. It comes from the saved instance state, is
   * captured before opening the details fragment and is reset to 0 whenever the search text
   * changes, so a new result set starts at the top.
   */
  int favListPosition = 0;
  /**
   * Set from the "embedded_fav_view" argument; when true, the details and delete buttons are
   * hidden each time the action bar opens.
   */
  boolean embeddedFavView = false;
  private ProgressDialog progressDialog;
  Bundle savedState = null;
  /**
   * Set in each task's onPreExecute, which execute calls synchronously on the main thread, and
   * cleared at the start of each result method, also on the main thread; so it is already set
   * before the next click or message is handled.
   */
  private boolean busy = false;
  /**
   * Set by onDetach when it had to dismiss a visible progress dialog; onActivityCreated then shows
   * a new one if a task is still busy and clears the flag.
   */
  private boolean progressPending = false;
  /**
   * Row item from the last click on the favorites list; the details button reads its itemId.
   */
  private FoodListItem selectedFavorite;
  private ListView favListView;
  private AlertDialog activeDialog;
  /**
   * Favorites currently shown. refreshList builds one row per entry in the same order, so a row
   * position is also an index here; the diary and delete actions use selectedPosition to read from
   * this list and rely on that match.
   */
  private List<FoodLoggerDatabase.Favorite> favorites = null;
  private FoodLoggerDatabase favDatabase;
  /**
   * One entry per alphabet slot, in the same order as alphabet, filled by buildAlphaIndex and
   * shown by the index list.
   */
  private IndexEntry[] indexEntries;
  /**
   * Server markers from the last LoadFavoritesTask run; each objectId is compared with the local
   * favorite ids.
   */
  private List<MarkerFetcher.MarkerParser.Marker> fetchedItems = null;
  /**
   * Index labels. "#" comes first and collects names that do not begin with a letter;
   * buildAlphaIndex tells it apart from the letters because '#' sorts below 'A'.
   */
  private String[] alphabet = {"#", "A", "B", "C", "D", "E", "F", "G", "H",
      "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
      "U", "V", "W", "X", "Y", "Z" };
  private String resultMessage;
  /**
   * Row whose selected flag is set while the action bar is shown; also the index into favorites
   * for the diary and delete actions.
   */
  private int selectedPosition = 0;
  private View rootView;
  private String kjPerDay = "";
  private boolean showIndexer = false;
  /**
   * Parent view from onCreateView; its height is handed to IndexAdapter whenever the index is
   * built.
   */
  private ViewGroup container;
  /**
   * Created while the fragment is constructed, so it handles messages on the Looper of that
   * thread; dialogs given this handler report their results here and the switch starts the
   * matching task.
   */
  private Handler handler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      // arg1 selects the request: 1 comes with an AddProductDialog.DiaryEntry in obj, and 991 with
      // an AddProductToListDialog.Entry. While busy is set, a request is dropped without feedback, so
      // only one network task runs at a time.
      switch (msg.arg1)
      {
        case 1:
        {
          String url;
          AddProductDialog.DiaryEntry diaryEntry =
              (AddProductDialog.DiaryEntry) msg.obj;
          // The diary request is a single URL whose query carries the product id, serving amount
          // and timestamp from the dialog; AddDiaryTask posts it as its only argument.
          url = ApiConfig.diaryBaseUrl +
              "add_item.xml?apikey=" + apiKey +
              "&item_id=" + diaryEntry.productId +
              "&custom_serving=" + diaryEntry.amount +
              "&timestamp=" + diaryEntry.timestamp;
          if (!busy)
          {
            new AddDiaryTask().execute(url);
          }
          break;
        }
        case 991:
          // Stored in a field because the list tasks read listId, itemId and quantity from it
          // later on their worker threads.
          selectedListItem =
              (AddProductToListDialog.Entry) msg.obj;
          // newListMode false adds the item to an existing list; true first creates a list named
          // listName, and AddListEntryTask then adds the item to it.
          if (!selectedListItem.newListMode)
          {
            Log.d("foodlogger", "Test Listen Auswahl : " +
                selectedListItem.listId + "  " + selectedListItem.itemId + "   " +
                selectedListItem.quantity);
            String url =
                ApiConfig.listBaseUrl + "listelement_add.xml";
            // Query and body parts are kept in fields and passed to AddListElementTask as input[2]
            // and input[1], after the URL in input[0]. The new-list branch does not use these
            // values, because AddListEntryTask builds its own.
            queryParams = "?apikey=" + apiKey;
            postParams = "&listid=" + selectedListItem.listId +
                "&itemid=" + selectedListItem.itemId +
                "&custom_serving=" + selectedListItem.quantity;
            if (!busy)
            {
              new AddListElementTask().execute(url, postParams,
                  queryParams);
            }
            break;
          } else
          {
            if (!busy)
            {
              new AddListEntryTask().execute(selectedListItem.listName);
            }
          }
          break;
      }
    }
  };
  private ArrayList<ListSyncClient.ListItem> listEntries = null;
  private String queryParams;
  private String postParams;
  private AddProductDialog diaryDialog;
  private boolean showSearch = false;
  private LinearLayout actionMenu;
  private LinearLayout searchGroup;
  private FrameLayout toolbarFrame;
  private String searchQuery = "";
  AddProductToListDialog.Entry selectedListItem;
  private long startTime;
  private long endTime;

  // Reads the text contents of a tag, replaces HTML entities and leaves the
  // parser on the tag's closing tag.
  private String readTagText(XmlPullParser parser, String localTagName)
      throws IOException, XmlPullParserException
  {
    // Returned as is when the element has no text child: next() then lands on the end tag directly
    // and the final require still passes. A child element in place of text makes that require
    // throw XmlPullParserException.
    String tagText = "";

    // Assumes the parser is located at the opening tag.
    parser.require(XmlPullParser.START_TAG, null, localTagName);

    // Processing on the text enclosed by the opening and closing tags.
    if (parser.next() == XmlPullParser.TEXT)
    {
      tagText = parser.getText();
      // The replacements run one after another over the whole string, so each one sees the output
      // of those before it.
      tagText = tagText.replace("&uuml;", "ü");
      tagText = tagText.replace("&auml;", "ä");
      tagText = tagText.replace("&ouml;", "ö");
      tagText = tagText.replace("&szlig;", "ß");
      tagText = tagText.replace("&Auml;", "Ä");
      tagText = tagText.replace("&Ouml;", "Ö");
      tagText = tagText.replace("&Uuml;", "Ü");
      // &amp; is decoded after the named entities. A doubly escaped "&amp;uuml;" therefore comes
      // out as the literal text "&uuml;", not "ü". Moving this line above the others would change
      // that result.
      tagText = tagText.replace("&amp;", "&");
      // Entities replaced after &amp; can be decoded twice: "&amp;quot;" first becomes "&quot;" on
      // the line above and then a plain quote character here.
      tagText = tagText.replace("&quot;", "\"");
      tagText = tagText.replace("&lt;", "<");
      tagText = tagText.replace("&gt;", ">");
      tagText = tagText.replace("&acute;", "'");
      tagText = tagText.replace("&agrave;", "à");
      tagText = tagText.replace("&aacute;", "á");
      tagText = tagText.replace("&acirc;", "â");
      tagText = tagText.replace("&atilde;", "ã");
      tagText = tagText.replace("&aring;", "å");
      tagText = tagText.replace("&egrave;", "è");
      tagText = tagText.replace("&eacute;", "é");
      tagText = tagText.replace("&ecirc;", "ê");
      tagText = tagText.replace("&igrave;", "ì");
      tagText = tagText.replace("&iacute;", "í");
      tagText = tagText.replace("&icirc;", "î");
      tagText = tagText.replace("&ograve;", "ò");
      tagText = tagText.replace("&oacute;", "ó");
      tagText = tagText.replace("&ocirc;", "ô");
      tagText = tagText.replace("&otilde;", "õ");
      tagText = tagText.replace("&ugrave;", "ù");
      tagText = tagText.replace("&uacute;", "ú");
      tagText = tagText.replace("&ucirc;", "û");
      // The numeric apostrophe form and &acute; both end up as a plain apostrophe.
      tagText = tagText.replace("&#039;", "'");

      // Moves the pointer ahead to the closing tag.
      parser.nextTag();

    }
    // Expects the parser to be located at the closing tag of the current tag.
    parser.require(XmlPullParser.END_TAG, null, localTagName);

    // The parser is left on this tag's END_TAG, so the caller's next() continues with whatever
    // follows the element.
    return tagText;
  }

  /**
   * Scans a server response for insertedid elements and returns the text of the last one found,
   * which AddListEntryTask uses as the id of the list it just created. The result is "" when no
   * such element exists or when parsing fails, because both parser exceptions are caught and only
   * printed.
   */
  public String parseInsertedId(String response)
  {
    String insertedId = "";
    XmlPullParserFactory factory;
    try
    {
      factory = XmlPullParserFactory.newInstance();
      // With namespace awareness on, getName returns the local name, so a prefixed insertedid
      // element also matches.
      factory.setNamespaceAware(true);
      XmlPullParser parser = factory.newPullParser();
      StringReader r = new StringReader(response);
      parser.setInput(r);
      // Moves from START_DOCUMENT to the first real event before the loop starts.
      parser.next();
      String localTagName;
      int eventType = parser.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT)
      {
        switch (eventType)
        {
          case XmlPullParser.START_DOCUMENT:
            // Do nothing
            break;
          case XmlPullParser.START_TAG:
            localTagName = parser.getName();
            // readTagText consumes the text and stops on the matching end tag, so the next() at
            // the bottom of the loop moves past this element.
            if (localTagName.equals("insertedid"))
            {
              insertedId = readTagText(parser, localTagName);
            }
            break;
          case XmlPullParser.END_TAG:
            localTagName = parser.getName();
        }
        eventType = parser.next();
      }

    } catch (XmlPullParserException e)
    {
      e.printStackTrace();
    } catch (IOException e)
    {
      e.printStackTrace();
    }
    return insertedId;
  }

  /**
   * Redraws from the favorites field and must run after onCreateView has set rootView. The
   * alphabet index is rebuilt first when enabled; the count label and the list adapter are left as
   * they are when favorites is null.
   */
  public void refreshList()
  {

    // Updates the index
    ListView indexList = (ListView)
        rootView.findViewById(R.id.index_listView);
    if (showIndexer)
    {
      // A fresh array each time, because buildAlphaIndex writes a new IndexEntry into every slot.
      indexEntries = new IndexEntry[alphabet.length];
      indexEntries = buildAlphaIndex(indexEntries, favorites);
      IndexAdapter indexListAdapter = new IndexAdapter(getActivity(),
          R.layout.alpha_indexer_list, indexEntries, container.getHeight());
      indexList.setAdapter(indexListAdapter);
    }

    if (favorites != null)
    {
      // Sets number of favorites in a TextView
      long numItems = favorites.size();
      TextView numFavorites = (TextView)
          rootView.findViewById(R.id.fav_num_favorites);
      numFavorites.setText(Long.toString(numItems));

      // Fills the array with list items built from the favorites

      int counter = 0;
      // Filled in the same order as favorites, so position n in the list view maps to
      // favorites.get(n).
      FoodListItem[] foodListItems =
          new FoodListItem[favorites.size()];
      ProductSearchAdapter productSearchAdapter;
      final ListView favoritesListView =
          (ListView) rootView.findViewById(R.id.listView2);

      for (FoodLoggerDatabase.Favorite favorite : favorites)
      {

        String favoriteName = favorite.getName() + " " + favorite.getOption();
        String favoriteBrand = favorite.getHersteller();
        // For example kcal 52, KH 14, EW 0.3 and Fett 0.2 give "52 kcal   14 g KH   0.3 g EW   0.2
        // g Fett", with the getters' own number formatting.
        String favoriteValues = "" + favorite.getKcal() + " kcal   " + favorite.getKh() +
            " g KH   " + favorite.getEw() +
            " g EW   " + favorite.getFat() + " g Fett";
        // getPId() must hold a decimal number; otherwise Long.valueOf throws NumberFormatException
        // and the list is not filled.
        long productId = Long.valueOf(favorite.getPId());

        foodListItems[counter] = new FoodListItem(productId, favoriteName,
            favoriteBrand, favoriteValues);
        counter++;
      }

      productSearchAdapter = new ProductSearchAdapter(getActivity(),
          foodListItems);
      favoritesListView.setAdapter(productSearchAdapter);
      // A new adapter resets the scroll, so the stored row is selected again; it is 0 after any
      // search change.
      favoritesListView.setSelection(favListPosition);


    }

  }

  /**
   * For each label in alphabet, stores the index of the first favorite that belongs under it and
   * marks the entry as having entries; labels with no match keep a fresh IndexEntry. Matching
   * reads the fragment's favorites field. Example: favorites "Apfel", "banane", "Brot", "7up" give
   * A→0, B→1, #→3 and no entries elsewhere. Each name must be at least one character long, since
   * substring(0, 1) and charAt(0) throw on an empty string.
   */
  public IndexEntry[] buildAlphaIndex(IndexEntry[] indexEntries,
                                      List<FoodLoggerDatabase.Favorite> favorites)
  {
    // Builds an array of IndexEntry items from the fragment's favorites
    for (int i = 0; i < alphabet.length; i++)
    {
      // Each pass overwrites the slot with a new entry, so results from an earlier call do not
      // carry over.
      indexEntries[i] = new IndexEntry(alphabet[i]);
      // Loop through favorites
      for (FoodLoggerDatabase.Favorite favorite : this.favorites)
      {
        String firstLetter =
            favorite.name.substring(0, 1);
        int firstChar =
            favorite.name.charAt(0);
        // Only the "#" label has a first character below 'A'. A name counts for it when its first
        // character is below 'A' (digits, punctuation) or above '{'; letters A to Z and a to z lie
        // between and go to the letter branch. So "Äpfel" (code 196) lands under "#", while names
        // starting with '[' to '`' fall under no label.
        if (alphabet[i].charAt(0) < 'A' &&
            (firstChar < 'A' || firstChar > '{'))
        {
          if (!indexEntries[i].hasEntries)
          {
            // indexOf returns the first element equal to this favorite; the break ends the search
            // for this label at the first match.
            indexEntries[i].position = this.favorites.indexOf(favorite);
            indexEntries[i].hasEntries = true;
            break;
          }
        } else if (alphabet[i].equalsIgnoreCase(firstLetter))
        {
          if (!indexEntries[i].hasEntries)
          {
            indexEntries[i].position = this.favorites.indexOf(favorite);
            indexEntries[i].hasEntries = true;
            break;
          }
        }
      }
    }
    // The same array that was passed in, now filled.
    return indexEntries;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // A task that was running while the activity was recreated still holds busy; this shows a new
    // dialog with the saved statusMessage in the new activity. title defaults to the empty string.
    if (busy && progressPending)
    {
      progressDialog = ProgressDialog.show(getActivity(), title,
          statusMessage);
      progressPending = false;
    }
  }

  @Override
  public void onCreate(Bundle savedState)
  {

    super.onCreate(savedState);
    this.savedState = savedState;
    // The instance, with its fields and any running task that refers to it, is kept across
    // activity recreation; onCreate is then not called again, while onCreateView is.
    setRetainInstance(true);

    // Reads from a fixed private preferences file; an empty kJ value is normalized to "0" below.
    SharedPreferences prefs = getActivity().getSharedPreferences(
        "de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
    kjPerDay = prefs.getString("fddb_kj_per_day", "0");
    if (kjPerDay.equals(""))
    {
      kjPerDay = "0";
    }
    // The two stored values are read by key and passed through NutritionPrefs.decodeValue before
    // use.
    credentialA = prefs.getString("automode5", "");
    credentialA = NutritionPrefs.decodeValue(credentialA);
    credentialB = prefs.getString("automode6", "");
    credentialB = NutritionPrefs.decodeValue(credentialB);
    // The api key is not read from preferences; it is decoded from a fixed string on every
    // onCreate.
    apiKey = "QkkVHBPFU5ScKbqrGsh4N1AaYVKJYbZW\n";
    apiKey = NutritionPrefs.decodeValue(apiKey);
    favListPosition = 0;
    // getArguments() must be non-null here. The options menu is enabled only when "no_optionmenu"
    // is present and false; a missing key leaves the menu off.
    if (getArguments().containsKey("no_optionmenu"))
    {
      if (!getArguments().getBoolean("no_optionmenu"))
      {
        setHasOptionsMenu(true);
      }
    }
    // Likewise, embeddedFavView turns on only for a present key whose value is true.
    if (getArguments().containsKey("embedded_fav_view"))
    {
      if (getArguments().getBoolean("embedded_fav_view"))
      {
        embeddedFavView = true;
      }
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {

    // The shared main menu is inflated fresh and every entry is hidden except refresh for
    // favorites and help, both handled in onOptionsItemSelected.
    menu.clear();
    inflater.inflate(R.menu.menu_main, menu);
    menu.findItem(R.id.menu_pd_fragment_add_favorite).setVisible(false);
    menu.findItem(R.id.menu_pd_fragment_add_tagebuch).setVisible(false);
    menu.findItem(R.id.menu_pd_fragment_scan_barcode).setVisible(false);
    menu.findItem(R.id.menu_tagebuch_goto_heute).setVisible(false);
    menu.findItem(R.id.menu_bericht_fragment_refresh).setVisible(false);
    menu.findItem(R.id.menu_listen_fragment_refresh).setVisible(false);
    menu.findItem(R.id.menu_profil_fragment_refresh).setVisible(false);
    menu.findItem(R.id.menu_favorite_fragment_refresh).setVisible(true);
    menu.findItem(R.id.menu_listen_fragment_add_tagebuch).setVisible(false);
    menu.findItem(R.id.menu_listen_fragment_add_list).setVisible(false);
    menu.findItem(R.id.menu_tagebuch_goto_next).setVisible(false);
    menu.findItem(R.id.menu_tagebuch_goto_previous).setVisible(false);
    menu.findItem(R.id.menu_gewicht_show_list).setVisible(false);
    menu.findItem(R.id.menu_gewicht_show_plot).setVisible(false);
    menu.findItem(R.id.menu_profil_fragment_edit_profil).setVisible(false);
    menu.findItem(R.id.menu_activities_fragment_refresh).setVisible(false);
    menu.findItem(R.id.menu_add_custom_product).setVisible(false);
    menu.findItem(R.id.menu_export_data).setVisible(false);
    menu.findItem(R.id.menu_add_to_liste).setVisible(false);
    menu.findItem(R.id.menu_show_help).setVisible(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {

    // A value saved by onSaveInstanceState wins over the 0 set in onCreate.
    if (savedInstanceState != null)
    {
      favListPosition = savedInstanceState.getInt("fav_list_pos", 0);
    }
    rootView = inflater.inflate(
        R.layout.fragment_favorits, container, false);
    // Kept for refreshList and DeleteFavoriteTask, which size the index adapter from its height.
    this.container = container;

    actionMenu = (LinearLayout) rootView.findViewById(R.id.fav_action_menu);
    searchGroup = (LinearLayout) rootView.findViewById(R.id.fav_search_group);
    toolbarFrame =
        (FrameLayout) rootView.findViewById(R.id.fav_toolbar_frame);
    ImageButton clearSearch = (ImageButton)
        rootView.findViewById(R.id.fav_clear_search);
    clearSearch.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        try
        {
          EditText search = (EditText)
              rootView.findViewById(R.id.fav_search_text);
          // Encoding the empty string yields the empty string, so searchQuery ends up "".
          searchQuery = "";
          searchQuery = URLEncoder.encode(searchQuery, "utf-8");
          search.setText("");
          search.requestFocus();
          // Clearing the box reloads the full favorites list and scrolls to the top; each use
          // opens and closes its own database helper.
          favDatabase = new FoodLoggerDatabase(getActivity());
          favorites = favDatabase.getFavorites();
          favDatabase.close();
          favListPosition = 0;
          refreshList();
        } catch (UnsupportedEncodingException e)
        {
          e.printStackTrace();
        }
      }
    });


    EditText searchText = (EditText) rootView.findViewById(R.id.fav_search_text);
    searchText.setHint("Favorit?");

    TextWatcher textWatcher = new TextWatcher()
    {
      public void afterTextChanged(Editable s)
      {
        String searchTerm = s.toString();
        // Runs on every edit on the main thread: a non-empty term queries searchFavorites, an
        // empty one reloads all favorites, and both redraw from the top.
        if (!searchTerm.equals(""))
        {
          favDatabase = new FoodLoggerDatabase(getActivity());
          favorites = favDatabase.searchFavorites(searchTerm);
          favDatabase.close();
          favListPosition = 0;
          refreshList();
        } else
        {
          favDatabase = new FoodLoggerDatabase(getActivity());
          favorites = favDatabase.getFavorites();
          favDatabase.close();
          favListPosition = 0;
          refreshList();
        }

      }

      public void beforeTextChanged(CharSequence s,
                                    int start,
                                    int count,
                                    int after)
      {

      }

      public void onTextChanged(CharSequence s,
                                int start,
                                int before,
                                int count)
      {

      }
    };
    searchText.addTextChangedListener(textWatcher);

    // The initial list comes from the local database on the main thread; onCreateView uses it for
    // the index and, if the table is not empty, for refreshList at the end.
    favListView = (ListView) rootView.findViewById(R.id.listView2);
    favDatabase = new FoodLoggerDatabase(getActivity());
    favorites = favDatabase.getFavorites();
    favDatabase.close();

    SharedPreferences prefs = getActivity().getSharedPreferences(
        "de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
    // The index is shown only for the string "yes" and the search box only for "1". Any other
    // value, or a missing key, hides them.
    String showIdx = prefs.getString("showAlphaIndexer", "no");
    if (showIdx.equals("yes"))
    {
      showIndexer = true;
    } else
    {
      showIndexer = false;
    }
    String showSearchPref = prefs.getString("showFavSearch", "0");
    if (showSearchPref.equals("1"))
    {
      showSearch = true;
    } else
    {
      showSearch = false;
    }

    if (showSearch)
    {
      View search = rootView.findViewById(R.id.favSearch);
      search.setVisibility(View.VISIBLE);
    } else
    {
      View search = rootView.findViewById(R.id.favSearch);
      search.setVisibility(View.GONE);
    }

    final ListView indexList =
        (ListView) rootView.findViewById(R.id.index_listView);

    if (showIndexer)
    {
      indexEntries = new IndexEntry[alphabet.length];
      indexEntries = buildAlphaIndex(indexEntries, favorites);
      // Height of the parent at this moment; before the first layout pass a view reports 0.
      int listHeight = container.getHeight();
      IndexAdapter indexListAdapter = new IndexAdapter(getActivity(),
          R.layout.alpha_indexer_list,
          indexEntries, listHeight);
      indexList.setAdapter(indexListAdapter);
      indexList.setDivider(null);
    } else
    {
      // Without the indexer, the index list is removed from its layout; the click listener below
      // is still attached to the detached view.
      LinearLayout listLayout =
          (LinearLayout) rootView.findViewById(R.id.list_linear_layout);
      listLayout.removeView(indexList);
    }


    // A tap on a letter first closes the keyboard and collapses the action bar, clearing the
    // selection mark on selectedPosition, and then jumps the favorites list to the first favorite
    // under that letter, if there is one.
    indexList.setOnItemClickListener(new ListView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
                              long id)
      {

        IndexEntry indexItem =
            (IndexEntry) parent.getAdapter().getItem(position);

        // Close software keyboard
        InputMethodManager imm = (InputMethodManager) getActivity()
            .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView
            .getWindowToken(), 0);

        if (actionMenu.getVisibility() == View.VISIBLE)
        {
          actionMenu.setVisibility(View.GONE);
          searchGroup.setVisibility(View.VISIBLE);
          toolbarFrame.setBackgroundColor(NutritionPrefs.resolveThemeColor(
              getActivity(), R.color.transparent));
          FoodListItem productListItem;
          productListItem = (FoodListItem) favListView.getAdapter()
              .getItem(selectedPosition);
          productListItem.selected = false;
          favListView.invalidateViews();
        }


        if (indexItem.hasEntries)
        {
          favListView.setSelection(indexItem.position);
        }
      }
    });

    final ListView favoritesListView =
        (ListView) rootView.findViewById(R.id.listView2);

    // Selection follows three cases. With the bar hidden, tapping row 3 shows the bar and marks
    // row 3. Tapping row 3 again hides the bar and unmarks it. Tapping row 5 while row 3 is marked
    // moves the mark to row 5 and keeps the bar. selectedPosition is updated in every case.
    favoritesListView.setOnItemClickListener(new ListView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
                              long id)
      {
        selectedFavorite = (FoodListItem) parent.getAdapter()
            .getItem(position);

        // Close software keyboard
        InputMethodManager imm = (InputMethodManager) getActivity()
            .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView
            .getWindowToken(), 0);
        if (actionMenu.getVisibility() == View.GONE)
        {
          actionMenu.setVisibility(View.VISIBLE);
          // Embedded use hides details and delete each time the bar opens, leaving add-to-diary
          // and add-to-list.
          if (embeddedFavView)
          {
            rootView.findViewById(R.id.fav_action_details)
                .setVisibility(View.GONE);
            rootView.findViewById(R.id.fav_action_delete)
                .setVisibility(View.GONE);
          }
          searchGroup.setVisibility(View.GONE);
          // The toolbar background switches to the theme's toolbar color while the bar is shown
          // and back to transparent when it closes.
          toolbarFrame.setBackgroundColor(NutritionPrefs.resolveThemeColor(
              getActivity(), R.attr.toolbarBackground));
          FoodListItem productListItem =
              (FoodListItem) favListView.getAdapter()
                  .getItem(position);
          productListItem.selected = true;
          favListView.invalidateViews();
        } else if (position == selectedPosition)
        {
          actionMenu.setVisibility(View.GONE);
          searchGroup.setVisibility(View.VISIBLE);
          toolbarFrame.setBackgroundColor(NutritionPrefs.resolveThemeColor(
              getActivity(), R.color.transparent));
          FoodListItem productListItem =
              (FoodListItem) favListView.getAdapter()
                  .getItem(position);
          productListItem.selected = false;
          favListView.invalidateViews();
        } else
        {

          ((FoodListItem) favListView.getAdapter()
              .getItem(selectedPosition)).selected = false;
          ((FoodListItem) favListView.getAdapter()
              .getItem(position)).selected = true;
          favListView.invalidateViews();
        }
        // Set after the branches so the "same row" check and the unmark in the third branch see
        // the previous value.
        selectedPosition = position;

      }


    });

    View detailsButton = rootView.findViewById(R.id.fav_action_details);
    View addToDiaryButton = rootView.findViewById(R.id.fav_action_add_to_diary);
    View addToListButton = rootView.findViewById(R.id.fav_action_add_to_list);
    View deleteButton = rootView.findViewById(R.id.fav_action_delete);

    detailsButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Log.d("foodlogger", "Details button pressed");
        // Saved so the list returns to the same scroll place when the details fragment is popped
        // off the back stack and this view is rebuilt.
        favListPosition = favListView.getFirstVisiblePosition();
        long itemId = selectedFavorite.itemId;
        Bundle bundle = new Bundle();
        ProductDetailsFragment productDetailsFragment =
            new ProductDetailsFragment();
        bundle.putLong("item_id", itemId);
        bundle.putBoolean("hide_fav_action", true);
        FragmentTransaction fragmentTransaction = getActivity()
            .getSupportFragmentManager()
            .beginTransaction();
        // Pushing the transaction on the back stack lets the back key return to this fragment.
        fragmentTransaction.addToBackStack(
            "favoriten_lebensmittel_details");
        productDetailsFragment.setArguments(bundle);
        fragmentTransaction.replace(
            R.id.content_frame, productDetailsFragment,
            "Fragment_Lebensmittel_Details");
        fragmentTransaction.commit();
        // Each action button ends the same way: hide the bar, show the search group again, clear
        // the toolbar color and unmark the selected row.
        if (actionMenu.getVisibility() == View.VISIBLE)
        {
          actionMenu.setVisibility(View.GONE);
          searchGroup.setVisibility(View.VISIBLE);
          toolbarFrame.setBackgroundColor(NutritionPrefs.resolveThemeColor(
              getActivity(), R.color.transparent));
          FoodListItem productListItem =
              (FoodListItem) favListView.getAdapter()
                  .getItem(selectedPosition);
          productListItem.selected = false;
          favListView.invalidateViews();
        }

      }

    });

    addToDiaryButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Log.d("foodlogger", "Diary Entry pressed");

        // All fields come from favorites.get(selectedPosition), which matches the tapped row only
        // because refreshList keeps the same order.
        AddProductDialog.ProductInfo productInfo = new AddProductDialog.ProductInfo();
        productInfo.productId = favorites.get(selectedPosition).getPId();
        productInfo.productName = favorites.get(selectedPosition).getName();
        productInfo.productDetail = favorites.get(selectedPosition).getOption();
        productInfo.unit = favorites.get(selectedPosition).getEinheit();
        productInfo.isUpdateFlag = false;
        // Current time in whole seconds since the epoch, as a string; integer division drops the
        // milliseconds, so 90,500 ms would become "90".
        productInfo.timestampSeconds = Long.toString(Calendar.getInstance().getTimeInMillis()/1000);
        productInfo.kcal = favorites.get(selectedPosition).getKcal();
        productInfo.carbohydrates = favorites.get(selectedPosition).getKh();
        productInfo.protein = favorites.get(selectedPosition).getEw();
        productInfo.fat = favorites.get(selectedPosition).getFat();
        productInfo.baseAmount = favorites.get(selectedPosition).getMenge();

        List<AddProductDialog.Serving> servings =
            new ArrayList<AddProductDialog.Serving>();

        // Stored servings for the product are copied into the dialog's own Serving type.
        favDatabase = new FoodLoggerDatabase(getActivity());
        List<FoodLoggerDatabase.Serving> favServings =
            favDatabase.getServings(productInfo.productId);
        favDatabase.close();
        for (FoodLoggerDatabase.Serving serving : favServings)
        {
          servings.add(new AddProductDialog.Serving(serving.getName(), serving.getWeight()));
        }
        productInfo.servings = servings;

        diaryDialog= new AddProductDialog(getActivity().getString(
            R.string.diary_entry_dialog_title));

        // The handler passed here is where case 1 expects an AddProductDialog.DiaryEntry, which
        // then starts AddDiaryTask.
        diaryDialog.show(getActivity(), productInfo, handler);
        if (actionMenu.getVisibility() == View.VISIBLE)
        {
          actionMenu.setVisibility(View.GONE);
          searchGroup.setVisibility(View.VISIBLE);
          toolbarFrame.setBackgroundColor(NutritionPrefs.resolveThemeColor(
              getActivity(), R.color.transparent));
          FoodListItem productListItem =
              (FoodListItem) favListView.getAdapter()
                  .getItem(selectedPosition);
          productListItem.selected = false;
          favListView.invalidateViews();
        }
      }
    });

    addToListButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Log.d("foodlogger", "List Entry pressed");
        // This button only shows an informational dialog and collapses the bar; it starts no list
        // task.
        HtmlDialog htmlDialog = new HtmlDialog();
        htmlDialog.showHtmlDialog(getActivity(),
            getString(R.string.dialog_pro_version_only_title),
            getString(R.string.dialog_pro_version_only_text), "OK");
        if (actionMenu.getVisibility() == View.VISIBLE)
        {
          actionMenu.setVisibility(View.GONE);
          searchGroup.setVisibility(View.VISIBLE);
          toolbarFrame.setBackgroundColor(NutritionPrefs.resolveThemeColor(
              getActivity(), R.color.transparent));
          FoodListItem productListItem =
              (FoodListItem) favListView.getAdapter()
                  .getItem(selectedPosition);
          productListItem.selected = false;
          favListView.invalidateViews();
        }
      }
    });

    deleteButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Log.d("foodlogger", "Delete button pressed");

        // Objecttype 1 with the favorite's product id as objectid; the request goes out only when
        // no other task is busy.
        String url =
            ApiConfig.baseUrl +
                "delete.xml?apikey=" + apiKey +
                "&objecttype=" + "1" +
                "&objectid=" + favorites.get(selectedPosition).getPId();
        // DeleteFavoriteTask reads favorites.get(selectedPosition) again when it finishes, so the
        // selection must still point to the same favorite at that time.
        if (!busy)
        {
          new DeleteFavoriteTask().execute(url);
        }
        if (actionMenu.getVisibility() == View.VISIBLE)
        {
          actionMenu.setVisibility(View.GONE);
          searchGroup.setVisibility(View.VISIBLE);
          toolbarFrame.setBackgroundColor(NutritionPrefs.resolveThemeColor(
              getActivity(), R.color.transparent));
          FoodListItem productListItem =
              (FoodListItem) favListView.getAdapter()
                  .getItem(selectedPosition);
          productListItem.selected = false;
          favListView.invalidateViews();
        }
      }
    });

    // Checks if there are items in the database
    FoodLoggerDatabase database =
        new FoodLoggerDatabase(getActivity());
    // An empty local table triggers a full download from the server; otherwise the stored
    // favorites are shown at once. Because the fragment is retained, this runs again after
    // rotation, and the busy check keeps a running load from being started a second time.
    long numEntries = database.countRows("favorites");

    if (numEntries > 0)
    {

      refreshList();
    } else if (!busy)
    {
      String url =
          ApiConfig.markersUrl + "?apikey=" + apiKey;
      new LoadFavoritesTask().execute(url);

    }

    return rootView;
  }

  @Override
  public void onDetach()
  {
    // The dialog belongs to the old activity window, so it is dismissed here; progressPending
    // tells onActivityCreated to show a new one.
    if (progressDialog != null && progressDialog.isShowing())
    {
      progressDialog.dismiss();
      progressPending = true;
    }
    super.onDetach();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {

    switch (item.getItemId())
    {
      case R.id.menu_favorite_fragment_refresh:
        // Manual refresh runs the same sync as the first start, and only when no task is busy.
        if (!busy)
        {
          String url =
              ApiConfig.markersUrl + "?apikey=" + apiKey;
          new LoadFavoritesTask().execute(url);
        }
        break;
      case R.id.menu_show_help:
        LinkHtmlDialog linkHtmlDialog = new LinkHtmlDialog();
        String helpText = getString(R.string.help_favoriten);
        // Kept in activeDialog so onPause can dismiss it.
        activeDialog = linkHtmlDialog.showLinkHtmlDialog(getActivity(),
            getString(R.string.help_titel), helpText,
            getString(R.string.dialog_OK));
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Both dialogs are tied to the current activity and are closed when the fragment pauses.
    if (activeDialog != null && activeDialog.isShowing())
    {
      activeDialog.dismiss();
    }
    if (diaryDialog != null && diaryDialog.dialog != null && diaryDialog.dialog.isShowing())
    {
      diaryDialog.dialog.dismiss();
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    // Stores the first visible row, which onCreateView reads back; favListView must already be
    // set, so this expects onCreateView to have run.
    savedInstanceState.putInt("fav_list_pos",
        favListView.getFirstVisiblePosition());
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }

  /**
   * Deletes the selected favorite on the server and, on success, from the local database.
   * onPreExecute shows a progress dialog and sets busy, runDelete makes the request on the worker
   * thread and onDeleteResult updates the list on the main thread.
   */
  private class DeleteFavoriteTask extends AsyncTask<String, Void, String>
  {

    protected String runDelete(String... input)
    {
      ConnectionChecker connectionChecker =
          new ConnectionChecker();
      // When offline, the checker's status and message become the result, and onDeleteResult
      // reports them through the error dialog unless the status is 200.
      if (!connectionChecker.isOnline(getActivity()))
      {
        resultCode = connectionChecker.status;
        resultMessage = connectionChecker.message;

      } else
      {
        HttpPostClient httpPostClient = new HttpPostClient();
        // Only the status is kept; the response body is not read here.
        httpPostClient.postForStatus(input[0],
            credentialA, credentialB, getActivity());
        resultCode = httpPostClient.responseCode;
        resultMessage = httpPostClient.responseMessage;
      }
      return "";
    }

    protected void onDeleteResult(String result)
    {

      // busy is cleared before the outcome is handled, so a new task can start from any dialog
      // shown below.
      if (progressDialog != null)
        progressDialog.dismiss();
      busy = false;
      // Successfully deleted favorite on Server
      if (resultCode == 200)
      {

        // Remove favorite from local database
        favDatabase = new FoodLoggerDatabase(getActivity());
        // Servings are removed before the favorite; both are looked up by selectedPosition, which
        // must still match the row that was deleted on the server.
        favDatabase.deleteServings(
            favorites.get(selectedPosition).getPId());
        favDatabase.deleteFavorite(
            favorites.get(selectedPosition));

        // Reloads list of favorites
        favorites = favDatabase.getFavorites();
        favDatabase.close();
        // The index is rebuilt from the reloaded favorites so letters whose only entry was deleted
        // lose their target.
        if (showIndexer)
        {
          final ListView indexList =
              (ListView) rootView.findViewById(R.id.index_listView);
          indexEntries = buildAlphaIndex(indexEntries, favorites);

          IndexAdapter indexListAdapter = new IndexAdapter(getActivity(),
              R.layout.alpha_indexer_list, indexEntries, container.getHeight());
          indexList.setAdapter(indexListAdapter);
          indexList.setDivider(null);
          indexListAdapter.notifyDataSetChanged();
        }

        refreshList();
      } else
      {

        if (progressDialog != null)
          progressDialog.dismiss();
        // Any non-200 result, including offline, leaves the local data untouched and reports
        // through ErrorDialogHelper.
        ErrorDialogHelper errorDialogHelper = new ErrorDialogHelper();
        activeDialog = errorDialogHelper.showError(getActivity(),
            resultCode, resultMessage);

      }
    }

    @Override
    protected String doInBackground(String... input)
    {
      return runDelete(input);
    }

    @Override
    protected void onPostExecute(String result)
    {
      onDeleteResult(result);
    }

    @Override
    protected void onPreExecute()
    {
      // The dialog is not cancelable and has no fixed progress, so the user waits until
      // onDeleteResult dismisses it.
      busy = true;
      statusMessage = getString(R.string.wait_dialog_delete_favoriten);
      progressDialog = new ProgressDialog(getActivity());
      progressDialog.setMessage(statusMessage);
      progressDialog.setCancelable(false);
      progressDialog.setIndeterminate(true);
      progressDialog.show();
    }
  }

  /**
   * Adds one item to an existing list on the server and then replaces the local copy of that
   * list's items with the server's current items. It expects the URL in input[0], body params in
   * input[1] and query params in input[2], and reads the list from selectedListItem.
   */
  class AddListElementTask extends AsyncTask<String, Void, String>
  {
    String responseText = "";

    protected String runAddListElement(String... input)
    {
      ConnectionChecker connectionChecker =
          new ConnectionChecker();
      if (!connectionChecker.isOnline(getActivity()))
      {
        resultCode = connectionChecker.status;
        resultMessage = connectionChecker.message;
      } else
      {

        HttpPostClient httpPostClient = new HttpPostClient();
        responseText = httpPostClient.postForBody(
            input[0], input[1],input[2], credentialA, credentialB,
            getActivity());
        resultCode = httpPostClient.responseCode;
        resultMessage = httpPostClient.responseMessage;
        // A failed add stops here before the database is opened, keeping the failing status for
        // onListElementResult.
        if (resultCode != 200)
          return "";
        FoodLoggerDatabase database =
            new FoodLoggerDatabase(getActivity());
        String listId = selectedListItem.listId;
        // Old local items of this list are deleted one by one before the fresh set is inserted, so
        // the local list ends up equal to the server's.
        if (database.hasList(listId))
        {
          List<FoodLoggerDatabase.ListItem> listItems =
              database.getListItems(listId);
          for (FoodLoggerDatabase.ListItem listItem : listItems)
          {
            database.deleteListItemByItem(listId, listItem.itemUid);
          }
        }
        String url =
            ApiConfig.listBaseUrl + "id_" +
                selectedListItem.listId + ".xml" +
                "?apikey=" + apiKey + "&lang=de";
        ListSyncClient listSyncClient =
            new ListSyncClient();
        ArrayList<ListSyncClient.ListItem> listItems = new ArrayList<ListSyncClient.ListItem>();
        try
        {
          // If fetchItems throws, listItems stays empty and the client's response code decides
          // below whether anything is inserted.
          listItems = listSyncClient.fetchItems(url, credentialA,
              credentialB, getActivity());
        } catch (IOException e)
        {
          e.printStackTrace();
        }
        resultCode = listSyncClient.responseCode;
        resultMessage = listSyncClient.responseMessage;
        // On a failed fetch the items deleted above are not restored; the method returns with the
        // fetch's status.
        if (!(resultCode == 200))
        {
          {
            database.close();
            return "";
          }
        }
        for (ListSyncClient.ListItem item : listItems)
        {
          // Loop through list items
          database.insertListItem(
              new FoodLoggerDatabase.ListItem(
                  selectedListItem.listId,
                  item.elementId, item.itemId, item.name, item.serving));

        }

        database.close();
      }
      return "";
    }

    /**
     * Success only dismisses the progress dialog; failure also shows the error with the last code
     * and message, which may come from the add or from the item fetch.
     */
    protected void onListElementResult(String result)
    {
      busy = false;
      if (resultCode == 200)
      {
        if (progressDialog != null)
        {
          progressDialog.dismiss();
        }
      } else
      {
        if (progressDialog != null)
        {
          progressDialog.dismiss();
        }
        ErrorDialogHelper errorDialogHelper = new ErrorDialogHelper();
        activeDialog = errorDialogHelper.showError(getActivity(),
            resultCode, resultMessage);
      }
    }

    @Override
    protected String doInBackground(String... input)
    {
      return runAddListElement(input);
    }

    @Override
    protected void onPostExecute(String result)
    {
      onListElementResult(result);
    }

    @Override
    protected void onPreExecute()
    {
      // Runs on the main thread inside execute, so busy is set before the next event is handled.
      busy = true;
      statusMessage = getString(R.string.wait_dialog_schreibe_in_liste);
      progressDialog = new ProgressDialog(getActivity());
      progressDialog.setMessage(statusMessage);
      progressDialog.setCancelable(false);
      progressDialog.setIndeterminate(true);
      progressDialog.show();
    }
  }

  /**
   * Creates a new list named input[0] on the server and then adds selectedListItem's item to it.
   * The steps are: create the list, read its id with parseInsertedId, fetch the list and store it
   * locally, add the item, then replace the local items of the new list with the server's. Each
   * step overwrites resultCode and resultMessage, and a non-200 fetch returns early.
   */
  class AddListEntryTask extends AsyncTask<String, Void, String>
  {
    String responseText = "";
    String listId = "";

    protected String runAddToList(String... input)
    {
      ConnectionChecker connectionChecker =
          new ConnectionChecker();
      if (!connectionChecker.isOnline(getActivity()))
      {
        resultCode = connectionChecker.status;
        resultMessage = connectionChecker.message;
      } else
      {

        FoodLoggerDatabase database =
            new FoodLoggerDatabase(getActivity());
        String url = ApiConfig.listBaseUrl +
            "list_add.xml";
        queryParams = "?apikey=" + apiKey + "&lang=de";
        // The list name is percent-encoded with Uri.encode; the list starts with one serving.
        postParams = "&name=" + Uri.encode(input[0]) +
            "&numberofservings=1";
        HttpPostClient httpPostClient = new HttpPostClient();
        responseText = httpPostClient.postForBody(
            url, postParams,queryParams, credentialA, credentialB,
            getActivity());
        resultCode = httpPostClient.responseCode;
        resultMessage = httpPostClient.responseMessage;
        // An empty body skips reading the id and storing the list; listId then stays "" and the
        // create call's status decides whether the item is added.
        if (!responseText.equals(""))
        {
          try
          {
            // listId is kept in the task field and used for the element add and the item fetch
            // below.
            listId = parseInsertedId(responseText);
            url = ApiConfig.listBaseUrl + "id_" +
                listId + ".xml?apikey=" + apiKey + "&lang=de";
            ListSyncClient listSyncClient =
                new ListSyncClient();
            ListSyncClient.FoodList newList =
                listSyncClient.fetchList(url, credentialA, credentialB, getActivity());
            resultCode = listSyncClient.responseCode;
            resultMessage = listSyncClient.responseMessage;

            if (!(resultCode == 200))
            {
              database.close();
              return "";
            }
            // The new list is stored locally from the server's copy, with its id, name,
            // last-modified value and serving count.
            database.insertList(new
                FoodLoggerDatabase.ShoppingList(
                newList.listId,
                newList.name,
                newList.lastModified,
                newList.servings));

            database.close();
          } catch (IOException e)
          {
            e.printStackTrace();
          }
        }

        // Reached after the create call, or after the list fetch when a body came back; either way
        // 200 is required before the item is added.
        if (resultCode == 200)
        {
          String addElementUrl = ApiConfig.listBaseUrl + "listelement_add.xml";
          queryParams = "?apikey=" + apiKey;
          postParams = "&listid=" + listId +
              "&itemid=" + selectedListItem.itemId +
              "&custom_serving=" + selectedListItem.quantity;
          HttpPostClient addElementClient = new HttpPostClient();
          responseText = addElementClient.postForBody(
              addElementUrl, postParams, queryParams,
              credentialA,
              credentialB,
              getActivity());
          resultCode = addElementClient.responseCode;
          resultMessage = addElementClient.responseMessage;


          // A new helper replaces the one closed above; it is closed again at the end of the
          // method.
          database =
              new FoodLoggerDatabase(getActivity());
          // The same clear-and-refill step as in AddListElementTask makes the local items of the
          // new list equal to the server's.
          if (database.hasList(listId))
          {
            List<FoodLoggerDatabase.ListItem> listItems =
                database.getListItems(listId);
            for (FoodLoggerDatabase.ListItem listItem : listItems)
            {
              database.deleteListItemByItem(listId, listItem.itemUid);
            }
          }
          String itemsUrl =
              ApiConfig.listBaseUrl + "id_" +
                  listId + ".xml" +
                  "?apikey=" + apiKey + "&lang=de";
          ArrayList<ListSyncClient.ListItem> listItems = new ArrayList<ListSyncClient.ListItem>();
          ListSyncClient itemsClient =
              new ListSyncClient();
          try
          {
            listItems = itemsClient.fetchItems(
                itemsUrl, credentialA, credentialB,
                getActivity());
          } catch (IOException e)
          {
            e.printStackTrace();
          }
          resultCode = itemsClient.responseCode;
          resultMessage = itemsClient.responseMessage;
          // A failed item fetch returns with the fetch's status, which onAddResult then reports.
          if (!(resultCode == 200))
          {
            {
              database.close();
              return "";
            }
          }
          for (ListSyncClient.ListItem item : listItems)
          {
            // Loop through list items
            database.insertListItem(
                new FoodLoggerDatabase.ListItem(
                    listId,
                    item.elementId, item.itemId, item.name, item.serving));

          }


        }
        database.close();
      }
      return "";
    }

    /**
     * As in the other tasks, success only dismisses the progress dialog; any other code leads to
     * an error dialog.
     */
    protected void onAddResult(String result)
    {
      busy = false;
      if (resultCode == 200)
      {
        if (progressDialog != null)
        {
          progressDialog.dismiss();
        }
      } else
      {
        if (progressDialog != null)
        {
          progressDialog.dismiss();
        }
        ErrorDialogHelper errorDialogHelper = new ErrorDialogHelper();
        activeDialog = errorDialogHelper.showError(getActivity(),
            resultCode, resultMessage);
      }
    }

    @Override
    protected String doInBackground(String... input)
    {
      return runAddToList(input);
    }

    @Override
    protected void onPostExecute(String result)
    {
      onAddResult(result);
    }

    @Override
    protected void onPreExecute()
    {
      busy = true;
      statusMessage = getString(R.string.wait_dialog_schreibe_in_liste);
      progressDialog = new ProgressDialog(getActivity());
      progressDialog.setMessage(statusMessage);
      progressDialog.setCancelable(false);
      progressDialog.setIndeterminate(true);
      progressDialog.show();
    }
  }

  /**
   * Posts the diary URL built in handler case 1 and reports failures; on success only the progress
   * dialog is closed.
   */
  public class AddDiaryTask extends AsyncTask<String, Void, String>
  {

    /**
     * Offline, the connection checker supplies the result; otherwise the status of the post does.
     */
    protected String runDiaryAdd(String... input)
    {
      ConnectionChecker connectionChecker =
          new ConnectionChecker();
      if (!connectionChecker.isOnline(getActivity()))
      {
        resultCode = connectionChecker.status;
        resultMessage = connectionChecker.message;
      } else
      {
        HttpPostClient httpPostClient = new HttpPostClient();
        httpPostClient.postForStatus(input[0],
            credentialA, credentialB, getActivity());
        resultCode = httpPostClient.responseCode;
        resultMessage = httpPostClient.responseMessage;
      }
      return "";
    }

    protected void onDiaryResult(String result)
    {

      if (progressDialog != null)
        progressDialog.dismiss();
      busy = false;
      if (resultCode == 200)
      {

      } else
      {

        ErrorDialogHelper errorDialogHelper = new ErrorDialogHelper();
        activeDialog = errorDialogHelper.showError(getActivity(),
            resultCode, resultMessage);

      }
    }

    @Override
    protected String doInBackground(String... input)
    {
      return runDiaryAdd(input);
    }

    @Override
    protected void onPostExecute(String result)
    {
      onDiaryResult(result);
    }

    @Override
    protected void onPreExecute()
    {
      // Set before the worker thread starts; onDiaryResult clears it after the post has finished.
      busy = true;
      statusMessage = getString(R.string.wait_dialog_schreibe_tagebuch);
      progressDialog = new ProgressDialog(getActivity());
      progressDialog.setMessage(statusMessage);
      progressDialog.setCancelable(false);
      progressDialog.setIndeterminate(true);
      progressDialog.show();
    }
  }

  /**
   * Mirrors the server's favorite markers into the local database in two passes and reports
   * progress per marker. Example: local favorites 10 and 11 with server markers 11 and 12 leave 10
   * deleted together with its servings, 11 untouched, and 12 downloaded and inserted.
   */
  private class LoadFavoritesTask extends AsyncTask<String, Integer, String>
  {


    protected String fetchFavorites(String... input)
    {
      ConnectionChecker connectionChecker =
          new ConnectionChecker();
      if (!connectionChecker.isOnline(getActivity()))
      {
        resultCode = connectionChecker.status;
        resultMessage = connectionChecker.message;

      } else
      {
        MarkerFetcher markerFetcher = new MarkerFetcher();
        try
        {
          // On an IOException the exception is only printed and fetchedItems keeps whatever it
          // held before.
          fetchedItems = markerFetcher.fetchMarkers(
              input[0], credentialA, credentialB, getActivity());
        } catch (IOException e)
        {
          e.printStackTrace();
        }
        // A null list means no usable response; the fetcher's code and message are then reported
        // as they are.
        if (fetchedItems != null)
        {
          int totalCount = fetchedItems.size();
          resultCode = markerFetcher.responseCode;
          resultMessage = markerFetcher.responseMessage;
          if (resultCode == 200)
          {
            // Fetches existing favorites
            favDatabase = new FoodLoggerDatabase(getActivity());
            // This snapshot is taken before deletion and is used by both passes; ids deleted in
            // the first pass are absent on the server, so they match no marker in the second.
            favorites = favDatabase.getFavorites();
            // Deletes all favorites from local database that are not on
            // server
            for (FoodLoggerDatabase.Favorite favorite : favorites)
            {
              // First pass: a local favorite is kept only if some marker has the same objectId;
              // ids are compared as strings.
              boolean favExists = false;
              String localFavido = favorite.getPId();
              Iterator<MarkerFetcher.MarkerParser.Marker> markerIterator =
                  fetchedItems.iterator();
              while (markerIterator.hasNext())
              {
                MarkerFetcher.MarkerParser.Marker marker = markerIterator.next();
                if (localFavido.equals(marker.objectId))
                {
                  favExists = true;
                  break;
                }
              }
              if (!favExists)
              {
                favDatabase.deleteServings(
                    favorites.get(favorites.indexOf(
                        favorite)).getPId());
                favDatabase.deleteFavorite(
                    favorites.get(favorites.indexOf(
                        favorite)));
              }
            }

            // New favorites and servings are collected in memory and inserted in one call each
            // after the loop.
            List<FoodLoggerDatabase.Favorite> favoriteItems =
                new ArrayList<FoodLoggerDatabase.Favorite>();
            List<FoodLoggerDatabase.Serving> favServings =
                new ArrayList<FoodLoggerDatabase.Serving>();
            int intCounter = 0;
            FoodInfoLoader.FoodInfo foodInfo;

            // Fetches only new favorites and add to database
            FoodInfoLoader foodInfoLoader =
                new FoodInfoLoader();
            Iterator<MarkerFetcher.MarkerParser.Marker> markerIterator =
                fetchedItems.iterator();
            while (markerIterator.hasNext())
            {
              boolean favExists = false;
              MarkerFetcher.MarkerParser.Marker marker = markerIterator.next();
              String markerId = marker.objectId;
              intCounter++;
              // Reported for every marker, including ones already stored, so the count runs from 1
              // to totalCount in the "i von n" message.
              publishProgress(1, intCounter, totalCount);

              Iterator<FoodLoggerDatabase.Favorite> localFavoritesIterator =
                  favorites.iterator();
              // Second pass: a marker is downloaded only when no local favorite has its id.
              while (localFavoritesIterator.hasNext())
              {
                if (markerId.equals(localFavoritesIterator.next().getPId()))
                {
                  favExists = true;
                  break;
                }
              }
              // if favorite doesn't exist in local database, download and
              // insert data
              if (!favExists)
              {
                String url =
                    ApiConfig.itemBaseUrl +
                        "id_" + marker.objectId + ".xml" +
                        "?apikey=" + apiKey + "&lang=de";
                try
                {
                  foodInfo =
                      foodInfoLoader.load(url, true, getActivity());
                } catch (IOException e)
                {
                  foodInfo = null;
                  e.printStackTrace();
                }
                // The loader's status overwrites resultCode for each download, so the value
                // onFetchResult sees is that of the last downloaded item, or the marker fetch's
                // when nothing new was downloaded.
                resultCode = foodInfoLoader.responseCode;
                resultMessage = foodInfoLoader.responseMessage;
                // A failed download adds nothing for that marker; the loop goes on with the next
                // one.
                if (resultCode == 200)
                {
                  favoriteItems.add(
                      new FoodLoggerDatabase.Favorite(foodInfo.id,
                          foodInfo.name, foodInfo.option,
                          foodInfo.energyKj, foodInfo.energyKcal, foodInfo.carbohydrateGram,
                          foodInfo.proteinGram, foodInfo.fatGram, foodInfo.fatSaturatedGram,
                          foodInfo.sugarGram, foodInfo.sodiumMg, foodInfo.group,
                          foodInfo.fiberGram, foodInfo.amount, foodInfo.amountMeasuringSystem, foodInfo.producer));
                  for (FoodInfoLoader.Serving serving : foodInfo.servings)
                  {
                    // Loop through servings
                    favServings.add(
                        new FoodLoggerDatabase.Serving(
                            foodInfo.id,
                            serving.name, serving.weightGram));
                  }
                }
              }
            }
            // Stage 2 switches the dialog text to the saving message before the bulk insert.
            publishProgress(2, 0, 0);
            favDatabase.insertFavorites(favoriteItems);
            favDatabase.insertServings(favServings);
            // Reloaded so favorites holds the stored rows, which refreshList draws in
            // onFetchResult.
            favorites = favDatabase.getFavorites();
            favDatabase.close();
          }
        } else
        {
          resultCode = markerFetcher.responseCode;
          resultMessage = markerFetcher.responseMessage;
        }
      }
      return "";
    }

    /**
     * On 200 the list is redrawn and the run time is shown; for example 2500 ms between
     * onPreExecute and here shows "Excution time: 2.5 s".
     */
    protected void onFetchResult(String result)
    {

      if (progressDialog != null)
        progressDialog.dismiss();
      busy = false;
      if (resultCode == 200)
      {
        refreshList();
        endTime = SystemClock.uptimeMillis();
        Toast.makeText(getActivity(), "Excution time: " + ((float) (endTime -
            startTime) / 1000) + " s", Toast.LENGTH_LONG).show();
        Log.d("foodlogger", "Excution time: " + ((float) (endTime -
            startTime) / 1000) + " s");
      } else
      {

        ErrorDialogHelper errorDialogHelper = new ErrorDialogHelper();
        activeDialog = errorDialogHelper.showError(getActivity(),
            resultCode, resultMessage);
      }
    }

    /**
     * progress[0] selects the message: 1 shows "Verarbeite Favorit i von n" from progress[1] and
     * progress[2], 2 shows the saving text, and other values leave it unchanged.
     */
    protected void updateProgress(Integer... progress)
    {
      super.onProgressUpdate(progress);
      if (progress[0] == 1)
        progressDialog.setMessage("Verarbeite Favorit " +
            progress[1] + " von " + progress[2]);
      else if (progress[0] == 2)
        progressDialog.setMessage("Favoriten werden in Datenbank gespeichert");
    }

    @Override
    protected String doInBackground(String... input)
    {
      return fetchFavorites(input);
    }

    @Override
    protected void onPostExecute(String result)
    {
      onFetchResult(result);
    }

    @Override
    protected void onPreExecute()
    {
      // uptimeMillis is read here and again in onFetchResult; their difference is the run time
      // shown in the toast.
      startTime = SystemClock.uptimeMillis();
      busy = true;
      statusMessage = getString(R.string.wait_dialog_favoriten);
      progressDialog = new ProgressDialog(getActivity());
      progressDialog.setMessage(statusMessage);
      progressDialog.setCancelable(false);
      progressDialog.setIndeterminate(true);
      progressDialog.show();
    }

    /**
     * Called on the main thread for each publishProgress call made on the worker thread.
     */
    @Override
    protected void onProgressUpdate(Integer... progress)
    {
      updateProgress(progress);
    }
  }
}
