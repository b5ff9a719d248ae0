/*
 * Builds and shows a dialog for adding a product with a quantity to a shopping list. The user
 * either picks an existing list from a spinner filled from FoodLoggerDatabase, or names a new list
 * in a text field. A radio group switches between these two modes, showing one input and hiding
 * the other and setting whether OK is enabled. A text watcher and the show listener enable OK in
 * new-list mode only while the name is longer than two characters. On OK, the item id, quantity,
 * mode and list data are packed into an Entry and posted to the caller's Handler with arg1 set to
 * the given messageWhat. When an existing list is chosen, its uid is saved in shared preferences
 * and preselected the next time the dialog opens.
 */
package de.garmenia.foodlogger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AddProductToListDialog {

	Context context;
	AlertDialog dialog;
	View view;
	Handler callback;
	int messageWhat;
	String itemId;
	String productName;
	String listName;
	/**
	 * True while the second radio option (new list) is checked. The OK handler and the show
	 * listener both read it.
	 */
	boolean newListMode;
	
	/**
	 * Same order as the spinner items after the placeholder, so spinner position p maps to lists
	 * index p - 1.
	 */
	private ArrayList<ListEntry> lists = null;
	
    private AlertDialog.Builder builder;
	/**
	 * Stays -1 while the placeholder is selected or nothing has been picked yet. The OK handler
	 * treats -1 as "no existing list".
	 */
	int selectedListIndex = - 1;
	
	/**
	 * messageWhat is returned to the caller as arg1 of the sent Message, not as its what field.
	 * callback receives an Entry in obj and must not be null once OK is pressed.
	 */
	public void show( int messageWhat, Context context, String dialogTitle, 
			   String itemId, String productName, 
			   String description, String einheit, String message,
			   Handler callback ) {
		
	    this.callback     = callback;
	    this.messageWhat  = messageWhat;
	    this.itemId = itemId;
	    this.productName = productName;
	    this.newListMode  = false;
	    this.listName     = "";
	    
	    this.context      = context;

		builder = new AlertDialog.Builder( this.context );

	    // Dialogansicht setzen
	    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflated without a parent because the AlertDialog hosts the view.
	    view  = inflater.inflate( R.layout.dialog_add_product_to_list, null);
	    builder.setView( view );

	    
	    // Listen verwaltung, Neue Liste abspeichern
	    ((EditText) view.findViewById( R.id.new_list_name )).addTextChangedListener( new TextWatcher() {

	    	// The name field is read again instead of using s. For example, "abc" (3 characters)
	    	// enables OK, while "ab" disables it.
	    	public void afterTextChanged(Editable s) {
	    		EditText listName = (EditText) view.findViewById( R.id.new_list_name );
	    		if ( listName.length() > 2 ) {
		    		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		    	} else {
		    		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		    	}
	    	}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
               // do nothing
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               // do nothing
            }
	    	
	    });
	    
	    // Listen verwaltung, Auswahl der Liste, direkt über click Listener auf die Button Gruppe reagieren
	    ((RadioGroup) view.findViewById( R.id.list_select_group )).setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged( RadioGroup listSelectGroup, int checkedId ) {
				int radioButtonId = listSelectGroup.getCheckedRadioButtonId();
				View radioButton = listSelectGroup.findViewById(radioButtonId);
				// The mode comes from the checked button's position among the group's children,
				// not from checkedId. The first child selects an existing list and the second
				// creates a new one. Any other index leaves the state unchanged.
				final int index = listSelectGroup.indexOfChild(radioButton);
				
				Spinner spinner     = (Spinner) view.findViewById( R.id.la_listen_liste );
				EditText newListEd  = (EditText) view.findViewById( R.id.new_list_name );
				switch (index) {
				
				case 0: // bereits existierende Liste auswählen
					
					newListEd.setVisibility(View.GONE);
					spinner.setVisibility(View.VISIBLE);
					newListMode  = false;
					listName     = "";
					// An existing list can always be confirmed, as when the dialog opens.
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
						
					break;
					
				case 1:	 // Neue Liste mit Namen erstellen
					
					spinner.setVisibility(View.GONE);
					newListEd.setVisibility(View.VISIBLE);

					// Focus and the soft keyboard go to the name field so the user can start
					// typing at once.
					newListEd.requestFocus();
					newListEd.setSelection(0);
					
					InputMethodManager imm = (InputMethodManager)AddProductToListDialog.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(newListEd, InputMethodManager.SHOW_IMPLICIT);
					
					newListMode  = true;
					listName     = "";
					
					// OK stays disabled until the text watcher sees more than two characters.
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					
					break;
				default:
					break;
				}
			}
	    }
	    );
	    
	    
	    ((TextView) view.findViewById( R.id.dialogTitle )).setText(dialogTitle);
	    ((TextView) view.findViewById( R.id.dialogSubtitle )).setText(productName + " " + description);
	
	    ((TextView) view.findViewById( R.id.la_unit )).setText(einheit);
        
	    // vorhandene Liste abspeichern
		Spinner spinner = (Spinner) view.findViewById( R.id.la_listen_liste );
		ArrayList<String> items = new ArrayList<String>();
		
	    // Database lists are copied in order into ListEntry objects, so spinner positions stay
	    // aligned with lists.
	    FoodLoggerDatabase db = new FoodLoggerDatabase( context );
	    ArrayList<FoodLoggerDatabase.ShoppingList> list = db.getLists();
	    
	    ListSyncClient syncHandler = new ListSyncClient();
	    lists = new ArrayList<ListEntry>();
	    
	    for ( FoodLoggerDatabase.ShoppingList l : list ) {
	    	ListEntry tmp = new ListEntry( l.name, l.uid );
	    	lists.add(tmp);
	    }
	    
	    // select the previously used list
	    SharedPreferences prefs = this.context.getSharedPreferences( "de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
		// An empty default means no list has been used before, which leaves listAlias empty.
		String oldList = prefs.getString( "last_list_used" , "");
		String listAlias = "";
		
		if ( !oldList.equals("") ) {
			int index = -1;
			boolean found = false;
			for ( ListEntry l : lists ) {
		    	// index is incremented before the uid comparison, so on a match it holds that
		    	// entry's position. For example, uids [a, b, c] with oldList "b" give index 1.
		    	// found prevents the last position being used when nothing matches.
		    	index++;
				if ( l.uid.equals( oldList ) ) {
					found = true;
		    		break;
		    	}
		    }
			if ( found && index >= 0 ) {
		    	listAlias  = lists.get(index).name;
		    }
		}
		
		List<String> spinnerArray =  new ArrayList<String>();
		// The placeholder at position 0 shifts every list name one position down.
		spinnerArray.add("Bitte wählen");
		for ( ListEntry l : lists ) {
			spinnerArray.add(l.name);
	    }
		
		
		ArrayAdapter<String> listSelectAdapter =
				new ArrayAdapter<String>( context, android.R.layout.simple_spinner_item, spinnerArray);
				
        listSelectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(listSelectAdapter);
	    
        // indexOf returns the first item with that name, so two lists with the same name preselect
        // the first one. An empty listAlias finds nothing and falls back to the placeholder.
        int spinnerPosition = spinnerArray.indexOf(listAlias);
        if ( spinnerPosition >= 0 ) {
        	spinner.setSelection(spinnerPosition);
        } else {
        	spinner.setSelection(0);
        }
        
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		
			public void onItemSelected( AdapterView<?> spinnerTemp, View v, int pos, long id ) {	
				if ( pos > 0 ) { 
					// Converts a spinner position to a lists index. For example, position 3
					// becomes index 2.
					selectedListIndex  = pos - 1;
				} else {
					// index 0 is no item, it's the "choose" item
					selectedListIndex = -1;
				}
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {
				// do nothing
			}
		});
        
	    
	               
	    builder.setPositiveButton( R.string.dialog_OK, new DialogInterface.OnClickListener() {
	    	
	        public void onClick(DialogInterface dialogInterface, int whichButton) {
	        	
	        	// An empty quantity field stays 0, and 0 fails both branches below, so nothing is
	        	// sent.
	        	int menge = 0;
	        	EditText mengenFeld = (EditText) view.findViewById(  R.id.la_menge_value );
	        	if ( !mengenFeld.getText().toString().equals("") ) {
	        		menge = Integer.valueOf(mengenFeld.getText().toString());
	        	}

	        	// Rückruf mit neuer Liste
        		EditText listNameTemp = (EditText) view.findViewById(  R.id.new_list_name );
        		// Read from the field in both modes, so listName holds whatever text was typed
        		// even when an existing list is chosen.
        		listName = listNameTemp.getText().toString();

        		// This branch is tested first, so a spinner choice wins even if new-list mode was
        		// switched on afterwards. In that case entry.newListMode carries true together
        		// with a listId.
        		if ( selectedListIndex >= 0 && menge > 0 ) {
        			// vorhandene Liste editieren
		        	Entry entry    = new Entry();
		        	entry.listId = lists.get(selectedListIndex).uid;
	        		entry.itemId = itemId;
		 			entry.quantity = "" + menge;
		 			entry.newListMode = newListMode;
		 			entry.listName = listName;
		        	
		 			// save as the last list used
		        	SharedPreferences prefs = context.getSharedPreferences( "de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
		        	SharedPreferences.Editor editor = prefs.edit();
		        	editor.putString( "last_list_used", lists.get(selectedListIndex).uid );
		        	// commit writes synchronously, so the next show() reads the new value.
		        	editor.commit();
		        	
		        	Message m = new Message();
		 			m.arg1 = messageWhat;
		 			m.obj = entry;
		 			
		 			callback.sendMessage( m );
		 			dialog.dismiss();
		 			
        		} else if ( newListMode == true && menge > 0 ) {
        			
        			// An empty name sends no message.
        			if ( !listName.equals("") ) {
        				// Neue liste mit erster Eintrag
        	        	
        	        	Entry entry    = new Entry();
		        		// No listId here; the receiver gets only the name of the list to
		        		// create.
		        		entry.itemId = itemId;
			 			entry.quantity = "" + menge;
			 			entry.newListMode = newListMode;
			 			entry.listName = listName;
			        	
			 			Message m = new Message();
			 			m.arg1 = messageWhat;
			 			m.obj = entry; 
			 			
			 			callback.sendMessage( m );
			 			dialog.dismiss();
        			}
        			
        		}
	        }
	    });
	   
	    // The negative button only closes the dialog.
	    builder.setNegativeButton( R.string.dialog_ESC, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            // ESC
	        }
	    });
	    
	    
	    // The dialog is created before show(), so the listeners above find the dialog field
	    // already set when they run.
	    dialog = builder.create();
	    
	    // bei open soll listenauswahl button disabled sein, wenn kein text eingegeben
	    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialogInterface) {
	            EditText listName = (EditText) view.findViewById( R.id.new_list_name );
	            // The buttons exist only once the dialog is shown, so the initial enabled state is
	            // set here rather than at build time.
	            if ( newListMode == true ) {
		            if ( listName.length() > 2 ) {
			    		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			    	} else {
			    		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			    	}
	            } else {
	            	// Vorhandener Liste, in jedem Fall claickable
	            	dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	            }
	            
	            // If the user has define autoselect amount value field, set Fokus to this field and select text
	     	    SharedPreferences prefs        = AddProductToListDialog.this.context.getSharedPreferences( "de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
	     		// Only the value "1" turns on autoselect. A missing key reads as "0".
	     		String autoselectAmountField   = prefs.getString( "autoselect_field" , "0");
	     		if ( autoselectAmountField.equals("1") ) {
	     			EditText amountTextField = (EditText) view.findViewById(  R.id.la_menge_value );
	     			amountTextField.requestFocus();
	     			// Start and end are both at the text length, so the cursor sits after the
	     			// existing amount.
	     			amountTextField.setSelection(amountTextField.getText().length(), amountTextField.getText().length());
					InputMethodManager imm = (InputMethodManager)AddProductToListDialog.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(amountTextField, InputMethodManager.SHOW_IMPLICIT);
	     		}
	     		
	        }
	    });
	    
	   
	    dialog.show();
	    
	    
	    // Button Text Color
	    int dialogButtonTextColor = NutritionPrefs.resolveThemeColor(context, R.attr.dialogButtonTextColor);
		// getButton returns the buttons only after show(), which is why the text colors are
		// applied last.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(dialogButtonTextColor);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(dialogButtonTextColor);

	    
	}




	public class Entry {
		
        String listId;
        String itemId;
        String listName;
        String quantity;
        boolean newListMode;
	}

}
