/*
 * Builds modal dialogs from the custom_dialog layout. Builder setters only record text, icon,
 * button, list and edit-field settings. create then inflates the layout, fills each part or hides
 * it with GONE when unset, and wires the buttons and list clicks to the new dialog. The button row
 * starts hidden and reappears when either button text is set. A list is added when items, a cursor
 * or an adapter was given, and its height is fixed to the sum of its rows so the dialog wraps it.
 * Button listeners receive the dialog but do not dismiss it, so callers do that themselves.
 */
package application.gsmdroid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * A dialog built from a custom layout on a transparent window. The view fields are static, so
 * setAlert and getEditText always act on the views of the most recently created dialog.
 */
public class CustomDialog extends Dialog {

	/**
	 * Assigned by every constructor, so it always refers to the last CustomDialog constructed.
	 * A list takes it when it is built, and its item listeners report to and dismiss that one.
	 */
	private static DialogInterface dialogInterface;
	private static Context dialog_context; 

	private static TextView mTitle;
	private static TextView mMessage;
	private static TextView mAlertText;
	private static ImageView mIcon; 
	private static EditText mEditText;
	private static Button positiveButton;
	private static Button negativeButton;
        
	public static class Builder {

		private String titleText;
		private String messageText;
		private String alertText;
		private Drawable iconDrawable;
		private boolean mCancelable;
		private Context context;
		private boolean enableEditText = false;
		private String  mEditTextValue;

		private String positiveButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private String negativeButtonText;
		private DialogInterface.OnClickListener negativeButtonClickListener;
		/**
		 * Zero leaves the edit field's input type as the layout defines it; any other value
		 * replaces it, even when the field is hidden.
		 */
		private int textFlags;
		
		private CharSequence[] mItems;
		private DialogInterface.OnClickListener mOnClickListener;
		private boolean mIsMultiChoice = false;
		private DialogInterface.OnMultiChoiceClickListener mOnCheckboxClickListener;
		private boolean[] mCheckedItems;
		private ListAdapter mAdapter;
		private Cursor mCursor;
		private String mLabelColumn;
		private boolean mIsSingleChoice = false;
		/**
		 * -1 means no item starts checked in a single-choice list.
		 */
		private int mCheckedItem = -1;

		public Builder(Context context) {
			this.context = context;
		}
		
	    public CustomDialog show() {
	    	CustomDialog dialog = create();
	    	dialog.show();
	    	return dialog;
	    }

		public CustomDialog create() {
			final CustomDialog dialog;
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Constructing the dialog first points the static dialogInterface at it, before
			// createListView captures that value for the item listeners.
			dialog = new CustomDialog(context);

			View layout = inflater.inflate(R.layout.custom_dialog, null);
			LinearLayout ButtonLayout = (LinearLayout)layout.findViewById(R.id.ButtonLayout);
			// Hidden first; either button setter below makes the row visible again, so a dialog
			// with no buttons shows no empty bar.
			ButtonLayout.setVisibility(View.GONE);
			
			// When none of the three sources is set, createListView never runs.
			if (mItems != null || mCursor != null || mAdapter != null)
				createListView(layout);

			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			dialog.setCancelable(mCancelable);

			// Title, icon, message and alert text are each shown only when their value was set;
			// GONE removes the view from the layout so no gap remains.
			mTitle = (TextView) layout.findViewById(R.id.Title);
			if (titleText != null) {
				mTitle.setText(titleText);
			} else {
				mTitle.setVisibility(View.GONE);
			}

			mIcon = (ImageView) layout.findViewById(R.id.Icon);
			if (iconDrawable != null) {
				mIcon.setImageDrawable(iconDrawable);
			} else {
				mIcon.setVisibility(View.GONE);
			}

			mMessage = (TextView) layout.findViewById(R.id.Message);
			if (messageText != null) {
				mMessage.setText(messageText);
			} else {
				mMessage.setVisibility(View.GONE);
			}

			mEditText = (EditText)layout.findViewById(R.id.EditText);
			// The field is filled only when one of the setEditText methods was called; the
			// no-argument form leaves mEditTextValue unset.
			if (!enableEditText) {
				mEditText.setVisibility(View.GONE);
			} else {
				mEditText.setText(mEditTextValue);
			}
			
			if (textFlags != 0) {
				mEditText.setInputType(textFlags);
			}

			mAlertText = (TextView)layout.findViewById(R.id.AlertText);
			if (alertText != null) {
				mAlertText.setText(alertText);
			} else {
				mAlertText.setVisibility(View.GONE);
			}

			positiveButton = (Button)layout.findViewById(R.id.ok);
			negativeButton = (Button)layout.findViewById(R.id.cancel);

			if (positiveButtonText != null) {
				ButtonLayout.setVisibility(View.VISIBLE);
				positiveButton.setText(positiveButtonText);
				
				// A button with text but no listener is shown but does nothing when clicked.
				if (positiveButtonClickListener != null) {
					positiveButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Reports the dialog and BUTTON_POSITIVE; the listener must dismiss
							// the dialog itself if it should close.
							positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			} else {
				positiveButton.setVisibility(View.GONE);
			}

			if (negativeButtonText != null) {
				ButtonLayout.setVisibility(View.VISIBLE);
				negativeButton.setText(negativeButtonText);
				
				if (negativeButtonClickListener != null) {
					negativeButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
					});
				}
			} else {
				negativeButton.setVisibility(View.GONE);
			}

			dialog.setContentView(layout);
			
			return dialog;
		}
		
		/**
		 * Picks the adapter as follows. Multi-choice always uses an ArrayAdapter over mItems.
		 * Otherwise a cursor wins over a supplied adapter, which wins over mItems, and the row
		 * layout follows the single-choice flag.
		 */
		private void createListView(final View layout)
	    {
	        final ListView listView = (ListView) layout.findViewById(android.R.id.list);	        
	        // The dialog being built, taken now: a listener may construct another CustomDialog.
	        final DialogInterface owner = dialogInterface;
	        ListAdapter adapter;
	
	        if (mIsMultiChoice) {
	            adapter = new ArrayAdapter<CharSequence>(context, R.layout.select_dialog_multichoice, R.id.text1, mItems) {
	                @Override
	                public View getView(int position, View convertView, ViewGroup parent) {
	                    View view = super.getView(position, convertView, parent);
	                    // Checking happens as rows are rendered, so true entries in the initial
	                    // array show as checked; a false entry never unchecks a row here.
	                    if (mCheckedItems != null) {
	                        boolean isItemChecked = mCheckedItems[position];
	                        if (isItemChecked) {
	                            listView.setItemChecked(position, true);
	                        }
	                    }
	                    return view;
	                }
	            };
	        }
	        else {
	            int R_layout;
	            if (mIsSingleChoice) {
	                R_layout = R.layout.select_dialog_singlechoice;
	            }
	            else {
	                R_layout = R.layout.select_dialog_item;
	            }
	
	            if (mCursor == null) {
	                if (mAdapter != null) {
	                    adapter = mAdapter;
	                }
	                else {
	                    adapter = new ArrayAdapter<CharSequence>(context, R_layout, R.id.text1, mItems);
	                }
	            } else {
	                adapter = new SimpleCursorAdapter(context, R_layout, mCursor, new String[] { mLabelColumn }, new int[] { R.id.text1 });
	            }
	        }

	        // A listener from setItems or setSingleChoiceItems takes precedence over a checkbox
	        // listener. Plain item lists close on click; single-choice lists stay open so the user
	        // can change the choice before pressing a button.
	        if (this.mOnClickListener != null) {
	            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                public void onItemClick(AdapterView parent, View v, int position, long id) {
	                	mOnClickListener.onClick(owner, position);
	                    if (!mIsSingleChoice) {
	                        owner.dismiss();
	                    }
	                }
	            });
	        }
	        else if (this.mOnCheckboxClickListener != null) {
	            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                public void onItemClick(AdapterView parent, View v, int position, long id) {
	                    // Writes the new state back into the caller's array, so that array
	                    // reflects the user's choices when a button is pressed.
	                    if (mCheckedItems != null) {
	                        mCheckedItems[position] = listView.isItemChecked(position);
	                    }
	                    
	                    mOnCheckboxClickListener.onClick(owner, position, listView.isItemChecked(position));
	                }
	            });
	        }

	        // Set the choice mode and attach the adapter to the list
            if (mIsSingleChoice) {
                // Set before the adapter is attached; setItemChecked has no effect while the list
                // has no choice mode.
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }
            else if (mIsMultiChoice) {
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            }
            
            listView.setAdapter(adapter);
            // After setAdapter, which clears the choices: the initially checked item shows checked.
            if (mIsSingleChoice && mCheckedItem > -1) listView.setItemChecked(mCheckedItem, true);
            setListViewHeightBasedOnChildren(listView);
            listView.setVisibility(View.VISIBLE);
	    }
		
		/**
		 * Sets the list's height to the total of its row heights plus one divider between each
		 * pair of rows, so a wrap-content dialog shows every row without scrolling. For example,
		 * three rows of 48 px each with a 2 px divider give 144 + 2 × 2 = 148 px.
		 */
		public static void setListViewHeightBasedOnChildren(ListView listView) {
	        ListAdapter listAdapter = listView.getAdapter(); 
	           if (listAdapter == null) {
	               // pre-condition
	               return;
	           }

	           int totalHeight = 0;
	           int len = listAdapter.getCount();
	           
	           for (int i = 0; i < len; i++) {
	               View listItem = listAdapter.getView(i, null, listView);
	               // Measuring with 0,0 passes UNSPECIFIED specs, so each row reports its natural
	               // height; every row view is created afresh for this.
	               listItem.measure(0, 0);
	               totalHeight += listItem.getMeasuredHeight(); 
	           }

	           ViewGroup.LayoutParams params = listView.getLayoutParams();
	           params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	           listView.setLayoutParams(params);
	       }

		public Builder setTextFlag(int flags) {
			this.textFlags = flags;
			return this;
		}

		/**
		 * Unlike setAlertTxt, this changes the view of a dialog already created, so it can reveal
		 * an alert line on a showing dialog. create must have run first.
		 */
		public void setAlert(int message) {			
			mAlertText.setText((String) context.getText(message));
			mAlertText.setVisibility(View.VISIBLE);
		}
		
		public void setAlert(String text) {
			mAlertText.setText(text);
			mAlertText.setVisibility(View.VISIBLE);
		}
		
		/**
		 * The text is stored for the next create and has no effect on a dialog already built.
		 */
		public Builder setAlertTxt(int message) {
			alertText = (String) context.getText(message);
			return this;
		}

		public Builder setAlertTxt(String text) {
			alertText = text;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}
		
		public Builder setTitle(int title) {
			titleText = (String) context.getText(title);
			return this;
		}

		public Builder setTitle(String text) {
			titleText = text;
			return this;
		}

		public Builder setMessage(int message) {
			messageText = (String) context.getText(message);
			return this;
		}

		public Builder setMessage(String text) {
			messageText = text;
			return this;
		}

		/**
		 * Resolves the drawable now, through the builder's context.
		 */
		public Builder setIcon(int resId) {
			iconDrawable = context.getResources().getDrawable(resId);
			return this;
		}

		public Builder setIcon(Drawable resDrawable) {
			iconDrawable = resDrawable;
			return this;
		}

		/**
		 * Null text leaves the negative button hidden; a listener alone does not show it.
		 */
		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeButtonClickListener = listener;
			negativeButtonText = text;
			return this;
		}

		public Builder setNegativeButton(int strResId, DialogInterface.OnClickListener listener) {
			negativeButtonText = (String) context.getText(strResId);
			negativeButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveButtonClickListener = listener;
			positiveButtonText = text;
			return this;
		}

		public Builder setPositiveButton(int strResId, DialogInterface.OnClickListener listener) {
			positiveButtonText = (String) context.getText(strResId);
			positiveButtonClickListener = listener;
			return this;
		}

        public Builder setItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
            mItems = items;
            mOnClickListener = listener;
            return this;
        }
        
        /**
         * The caller's checkedItems array is kept as the same object and is updated as boxes are
         * toggled.
         */
        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
            mItems = items;
            mOnCheckboxClickListener = listener;
            mCheckedItems = checkedItems;
            mIsMultiChoice = true;
            return this;
        }

        /**
         * checkedItem is applied after the adapter is attached, and clicks report the position
         * without dismissing the dialog.
         */
        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, final DialogInterface.OnClickListener listener) {
            mItems = items;
            mOnClickListener = listener;
            mCheckedItem = checkedItem;
            mIsSingleChoice = true;
            return this;
        }
		
    	/**
    	 * Call while the dialog exists, typically from a button listener, to read what the user
    	 * typed.
    	 */
    	public String getEditText() {
    		return mEditText.getText().toString();
    	}

    	public Builder setEditText() {
    		this.enableEditText = true;
    		return this;
    	}

    	public Builder setEditText(String content) {
    		this.enableEditText = true;
    		mEditTextValue = content;
    		return this;
    	}
	}
	
	public CustomDialog(Context context, int theme) {
		super(context, theme);
		dialogInterface = this;
		// The transparent window background leaves only the inflated layout's own drawing visible.
		getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT));
	}
	
	public CustomDialog(Context context) {
		super(context);
		dialogInterface = this;
		getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT));
	}
}
