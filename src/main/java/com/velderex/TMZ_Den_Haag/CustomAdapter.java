/*
 * Feeds a ListView with one flat list of rows. The rows come from the data set that the current
 * display mode selects: categories followed by the items of expanded ones, protocols, guidelines,
 * news items or assistants. getCount rebuilds the row list each time it is called, and getItem,
 * getRow, getView and getItemViewType then index into that list, so they rely on getCount having
 * run since the last change of mode or data. Changing the mode or the selected object calls
 * notifyDataSetChanged, which makes the list ask for the count and the views again, and the
 * selected row is drawn with a gray title background.
 */
package com.velderex.TMZ_Den_Haag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends BaseAdapter {

    /**
     * Chooses the source list in updateRows; SearchItems reads the same protocol list as
     * Alphabetized, so a search shows whatever that list holds at the time.
     */
    public enum DisplayMode {
        Categorized,
        Alphabetized,
        Guidelines,
        NewsItems,
        SearchItems,
        Assistant
    };

    Context _context;
    LayoutInflater _inflater;
    ArrayList<Category> _categories;
    ArrayList<Guidelines> _guidelines;
    ArrayList<Protocol> _protocols;
    ArrayList<NewsItems> _newsItems;
    ArrayList<Assistant> _assistants;

    /**
     * Compared by identity in getView, so only the very object passed to setSelectedObject is
     * highlighted, not an equal copy of it.
     */
    private Object selectedObject;

    private DisplayMode _displayMode = DisplayMode.Categorized;

    /**
     * Flattened rows for the current mode; created on the first rebuild and afterwards cleared and
     * refilled in place.
     */
    ArrayList<Object> _rows;

    /**
     * The lists are kept by reference, so changes the caller makes to them show after the next
     * getCount.
     */
    public CustomAdapter(Context context, ArrayList<Category> categories, ArrayList<Guidelines> guidelines, ArrayList<Protocol> protocols, ArrayList<NewsItems> newsItems, ArrayList<Assistant> assistants) {
        _context = context;
        _inflater = LayoutInflater.from(context);
        _categories = categories;
        _guidelines = guidelines;
        _protocols = protocols;
        _newsItems = newsItems;
        _assistants = assistants;
    }

    /**
     * Rebuilds _rows from scratch for _displayMode, and a null source list gives no rows. Example:
     * two categories where only the second is expanded and holds three items give five rows:
     * category one, category two, then its three items.
     */
    private void updateRows() {
        if (_rows == null) {
            _rows = new ArrayList<Object>();
        } else {
            _rows.clear();
        }

        switch (_displayMode) {
            case Categorized:
                if (_categories != null) {
                    for (Category category : _categories) {
                        _rows.add(category);
                        // Items of a category follow it directly, so toggling expanded and calling
                        // notifyDataSetChanged shows or hides them under their header.
                        if (category.expanded) {
                            for (Object row : category.getItems()) {
                                _rows.add(row);
                            }
                        }
                    }
                }
                break;
            case Alphabetized:
                if (_protocols != null) {
                    for (Protocol protocol : _protocols) {
                        _rows.add(protocol);
                    }

                }
                break;
            case Guidelines:
                if (_guidelines != null) {
                    for (Guidelines guidelines : _guidelines) {
                        _rows.add(guidelines);
                    }

                }
                break;
            case NewsItems:
                if (_newsItems != null) {
                    for (NewsItems newsItems : _newsItems) {
                        _rows.add(newsItems);
                    }

                }
                break;
            case SearchItems:
                for (Protocol protocol : _protocols) {
                    _rows.add(protocol);
                }
                break;
            case Assistant:
                if (_assistants != null) {
                    for (Assistant assistant : _assistants) {
                        _rows.add(assistant);
                    }
                }
                break;
        }


    }

    /**
     * Same as getItem; positions refer to the rows built by the last getCount.
     */
    public Object getRow(int position) {
        return _rows.get(position);
    }

    public DisplayMode getDisplayMode() {
        return _displayMode;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        _displayMode = displayMode;
        notifyDataSetChanged();
    }

    /**
     * The list asks for the count first after each notifyDataSetChanged, so rebuilding here keeps
     * the rows in step with the mode and with expanded categories.
     */
    public int getCount() {
        updateRows();
        return _rows.size();
    }

    public Object getItem(int position) {
        return _rows.get(position);
    }

    /**
     * Ids are positions, so an item's id changes whenever rows are added or removed above it.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates the layout for the row's kind only when no recycled view is given; getItemViewType
     * makes sure a recycled view came from the same kind, so findViewById finds the same children.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final Object row = _rows.get(position);

        if (row instanceof  Category) {

            Category category = (Category)row;

            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.category_list_item, null);
            }

            TextView titleTextView = (TextView) convertView.findViewById(R.id.title);

            titleTextView.setText(category.getTitle());


            ImageView imgArrow = (ImageView)convertView.findViewById(R.id.imgArrow);

            // The arrow shows what a tap will do: collapse for an open category, expand for a
            // closed one.
            if (category.expanded) {
                imgArrow.setImageResource(R.drawable.collapse);
            } else {
                imgArrow.setImageResource(R.drawable.expand);
            }

        } else if (row instanceof  Protocol) {

            Protocol protocol = (Protocol)row;

            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.protocol_list_item, null);
            }

            TextView titleTextView = (TextView) convertView.findViewById(R.id.title);

            titleTextView.setText(protocol.getTitle());

            // Both branches set a color because a recycled view may still carry the gray of an
            // earlier selected row.
            if (row == selectedObject) {
                titleTextView.setBackgroundColor( _context.getResources().getColor(R.color.gray) );
            } else {
                titleTextView.setBackgroundColor( _context.getResources().getColor(R.color.primary_color_background_item) );
            }

        } else if (row instanceof Guidelines) {

            Guidelines guidelines = (Guidelines)row;

            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.guidline_list_item, null);
            }

            TextView titleTextView = (TextView) convertView.findViewById(R.id.title);

            titleTextView.setText(guidelines.getTitle());

            if (row == selectedObject) {
                titleTextView.setBackgroundColor( _context.getResources().getColor(R.color.gray) );
            } else {
                titleTextView.setBackgroundColor( _context.getResources().getColor(R.color.primary_color_background_item) );
            }

        } else if (row instanceof NewsItems) {

            NewsItems newsItems = (NewsItems)row;

            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.news_list_item, null);
            }

            TextView titleTextView = (TextView) convertView.findViewById(R.id.title);

            titleTextView.setText(newsItems.getTitle());

            if (row == selectedObject) {
                titleTextView.setBackgroundColor( _context.getResources().getColor(R.color.gray) );
            } else {
                titleTextView.setBackgroundColor( _context.getResources().getColor(R.color.primary_color_background_item) );
            }
        } else if (row instanceof Assistant) {

            Assistant assistant = (Assistant)row;

            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.assistant_list_item, null);
            }

            TextView titleTextView = (TextView) convertView.findViewById(R.id.title);

            titleTextView.setText(assistant.getTitle());

            if (row == selectedObject) {
                titleTextView.setBackgroundColor( _context.getResources().getColor(R.color.gray) );
            } else {
                titleTextView.setBackgroundColor( _context.getResources().getColor(R.color.primary_color_background_item) );
            }
        }


        return convertView;
    }

    public int getItemViewType(int position) {
        final Object row = _rows.get(position);
        // One type per row layout, so a recycled row always has the layout of its kind.
        if (row instanceof Category) {
            return 0;
        } else if (row instanceof Protocol) {
            return 1;
        } else if (row instanceof Guidelines) {
            return 2;
        } else if (row instanceof NewsItems) {
            return 3;
        } else {
            // Assistant rows and any other kind share type 4, which keeps every type below the
            // five that getViewTypeCount reports.
            return 4;
        }
    }

    /**
     * Redraws the list so the old row loses and the new row gains the gray background; null
     * highlights no row.
     */
    public void setSelectedObject(Object object) {
        selectedObject = object;
        notifyDataSetChanged();
    }

    public int getViewTypeCount() {
        return 5;
    }

    /**
     * Always false, so the list never switches to its empty view, even when there are no rows.
     */
    public boolean isEmpty() {
        return false;
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Every row, category headers included, can be tapped.
     */
    public boolean isEnabled(int position) {
        return true;
    }
}
