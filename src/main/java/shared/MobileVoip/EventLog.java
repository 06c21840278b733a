/*
 * Shows the event log as a list, newest first, and adds events live while the screen is open.
 * onCreate loads the most recent rows from EventDatabase, up to a limit taken from resources, and
 * registers as a listener. Each logged event arrives on the writer thread and is posted through a
 * Handler to the UI thread, where it goes to the top of the list. onDestroy unregisters and clears
 * the adapter and the handler, so late callbacks do nothing.
 */
package shared.MobileVoip;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import solredor.VoipChief.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EventLog extends ListActivity implements EventDatabase.EventListener{

	private ArrayList<EventDatabase.Event> events = new ArrayList<EventDatabase.Event>();
	private EventLogAdapter adapter;
	/**
	 * Created with the activity, so it posts to the looper of the thread that built the activity,
	 * which is the main thread.
	 */
	Handler handler = new Handler();
    /**
     * Called on the EventDatabase writer thread, so the list is not touched here; after onDestroy
     * the null handler drops the event.
     */
    @Override
	public void onEventLogged(EventDatabase.Event event) {
		if (handler != null) {
			handler.post(new AddEventRunnable(event));
		}
	}

    private class AddEventRunnable implements Runnable {
		private EventDatabase.Event event = null;
		public AddEventRunnable(EventDatabase.Event event) {
			this.event = event;
		}
		
		@Override
		public void run() {
			// The adapter is null after onDestroy, and the list after a failed load, so a runnable
			// that was already posted, or that would add to no list, does nothing.
			if (adapter != null && events != null) {
				// events is the same list the adapter was built with, so this insert is what the
				// adapter shows.
				events.add(0, event);
				adapter.notifyDataSetChanged();
				getListView().invalidate();
			}
		}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        EventDatabase dbs = EventDatabase.instance;
        // May be null if the read fails; the adapter then reports no rows.
        events = dbs.getRecentEvents(getResources().getInteger(R.integer.eventsLimit));
        dbs.addListener(this);
        

        setListAdapter(adapter = new EventLogAdapter(this, MobileApplication.eventRowLayoutId, events));
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the listener stops new callbacks; runnables already posted are disarmed by the
		// null adapter.
		EventDatabase.instance.removeListener(this);
		adapter = null;
		handler = null;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {


        return false;
	}

    public class EventLogAdapter extends ArrayAdapter<EventDatabase.Event> {

        private int layoutResourceId;
        private List<EventDatabase.Event> items;
        private TextView dateView;
        private TextView typeView;
        private TextView infoView;
        private LinearLayout backgroundLayout;

        public EventLogAdapter(Context context, int layoutResourceId, List<EventDatabase.Event> items) {
            super(context, layoutResourceId, items);

            this.layoutResourceId = layoutResourceId;
            this.items = items;
        }



        @Override
        public EventDatabase.Event getItem(int i)
        {
            if (items == null) {
                return null;
            }
            return items.get(i);
        }

        /**
         * A null list, from a failed load, shows as empty instead of throwing.
         */
        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        /**
         * Reuses the recycled row when one is given and colours it by event type. Each listed case
         * sets its own background, and Connectivity and C2DM also switch to black text; the other
         * types keep white text on black.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View row = view;
            EventDatabase.Event item = null;
            if (view == null) {
                LayoutInflater li = ((LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE));
                row = li.inflate(layoutResourceId, parent, false);
            }

            item = getItem(position);
            if (item != null) {
                dateView = row.findViewById(MobileApplication.eventDateViewId);
                typeView = row.findViewById(MobileApplication.eventTypeViewId);
                infoView = row.findViewById(MobileApplication.eventInfoViewId);
                backgroundLayout = row.findViewById(MobileApplication.eventBackgroundViewId);

                int textColor = Color.WHITE;
                int backgroundColor = Color.BLACK;
                switch(item.type) {
                    case Application: backgroundColor = Color.RED; break;
                    case Connectivity: backgroundColor = Color.CYAN; textColor = Color.BLACK; break;
                    case User: backgroundColor = Color.MAGENTA; break;
                    case VCCB: backgroundColor = Color.BLUE; break;
                    case P2P: backgroundColor = Color.DKGRAY; break;
                    case C2DM: backgroundColor = Color.GREEN; textColor = Color.BLACK; break;
                    default: break;
                }

                backgroundLayout.setBackgroundColor(backgroundColor);

                // Date-only medium style in US format, so rows show no time of day.
                DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
                dateView.setText(df.format(item.date));
                dateView.setTextColor(textColor);
                typeView.setText(item.type.getAbbreviation());
                typeView.setTextColor(textColor);
                infoView.setText(item.info);
                infoView.setTextColor(textColor);
            }

            return row;
        }

    }
}
