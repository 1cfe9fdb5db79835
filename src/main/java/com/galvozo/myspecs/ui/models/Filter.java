/*
 * Models the rows of a filter screen and turns their choices into a string map and back. Each
 * subclass keeps its own selection state. populate adds an entry under the row's label only when
 * something is chosen, and generate reads that entry back into the state. Each nested ViewHolder
 * binds one model to its widgets and writes user changes straight into the model's fields, so the
 * holder and populate/generate share the same state. Call generate before setUp so restored values
 * show in the widgets, and call populate after the user's edits to collect them.
 */
package com.galvozo.myspecs.ui.models;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvozo.macros.Strings;
import com.galvozo.myspecs.R;
import com.galvozo.myspecs.ui.customs.MultiSpinner;
import com.galvozo.utils.Config;

import io.apptik.widget.MultiSlider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Filter extends Spec {
	/**
	 * Base behaviour adds nothing, so rows without state, such as Title, never add a key;
	 * subclasses add their label only when the user has narrowed something.
	 */
	public void populate( Map<String, String> map ) {

	}

	/**
	 * Base behaviour reads nothing; subclasses read their own label key, and most leave their
	 * state alone when that key is absent or empty.
	 */
	public void generate( Map<String, String> map ) {

	}

	/**
	 * Heading row with no state; it keeps the base populate and generate, so it never touches the
	 * map.
	 */
	public static class Title extends Filter {
		/**
		 * Each row class has its own view type constant, from 191 to 197, so rows of different
		 * kinds can be told apart and given the matching ViewHolder.
		 */
		public static final int VIEW_TYPE = 191;
		public final String           title;

		public Title( String title ) {
			this.title = title;
		}

		@Override
		public String getTitle() {
			return title;
		}

		public static class ViewHolder extends RecyclerView.ViewHolder {
			private final TextView textView;

			public ViewHolder( View itemView ) {
				super( itemView );
				textView = itemView.findViewById( R.id.title );
			}

			public void setUp( Title title ) {
				textView.setText( Config.fromHtml( "<b>" + title.title + "</b>" ) );
			}
		}
	}

	/**
	 * Multi-choice filter whose options are id/name pairs; selected holds one flag per option, in
	 * the same order as list.
	 */
	public static class Spinner extends Filter {
		public static final int VIEW_TYPE = 192;
		private final       String        title;
		private final       String        label;
		private final       List<BoolData> list;
		private final       boolean[]    selected;

		public Spinner( String title, String label, Object... params ) {
			this.title = title;
			this.label = label;
			this.list = from( params );
			// The flag array is sized once from the options, so its indexes line up with list for
			// the object's whole life; all flags start false, meaning nothing is chosen.
			selected = new boolean[list.size()];
		}

		@Override
		public String getTitle() {
			// Joins the display title and the map key, for example "Brand" and "brand" give
			// "Brand: brand"; the other rows follow the same pattern.
			return title + ": " + label;
		}

		@Override
		public void populate( Map<String, String> map ) {
			// Collects the ids of ticked options in list order; with ids a, b, c and flags true,
			// false, true, the map gets label mapped to "a,c".
			List<String> list = new ArrayList<>();
			for ( int i = 0; i < selected.length; i++ ) {
				if ( selected[i] ) {
					list.add( this.list.get( i ).id );
				}
			}
			// When nothing is ticked no entry is written, so a missing key means no filter.
			if ( !list.isEmpty() ) {
				map.put( label, Strings.join( ",", list ) );
			}
		}

		@Override
		public void generate( Map<String, String> map ) {
			String text = map.get( label );
			// A missing or empty value leaves the current flags as they are instead of clearing
			// them.
			if ( Strings.isEmpty( text ) ) {
				return;
			}
			// The comma split mirrors populate's join. Every flag is then rewritten, so options
			// whose id is absent become false, and ids in the string that match no option are
			// ignored.
			String[] array = text.split( "," );
			for ( int i = 0; i < list.size(); i++ ) {
				selected[i] = contains( array, list.get( i ).id );
			}
		}

		/**
		 * Linear search that needs an exact match, including case and surrounding spaces.
		 */
		private boolean contains( String[] array, String param ) {
			for ( String s : array ) {
				if ( s.equals( param ) ) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Turns a flat list id1, name1, id2, name2 into BoolData entries; each value passes
		 * through String.valueOf, so numbers may be given. For example ("1", "One", "2", "Two")
		 * gives two entries with ids "1" and "2".
		 */
		public static List<BoolData> from( Object... params ) {
			final List<BoolData> list = new ArrayList<>( params.length / 2 );
			if ( params.length == 0 )
				return list;

			// An odd count would leave the last id without a name, so it is rejected before any
			// entry is built; an empty list returns early with no entries.
			if ( ( params.length % 2 ) != 0 )
				throw new IllegalArgumentException( "Must specify an even number of parameter names/values" );

			for ( int i = 0; i < params.length; i += 2 ) {
				BoolData d = new BoolData();
				d.id = String.valueOf( params[i] );
				d.name = String.valueOf( params[i + 1] );
				list.add( d );
			}
			return list;
		}

		/**
		 * Binds one Spinner model to a MultiSpinner; the widget reports choices through
		 * onItemsSelected, which writes into the model's flag array.
		 */
		public static class ViewHolder extends RecyclerView.ViewHolder implements MultiSpinner.MultiSpinnerListener {
			private       Spinner s;
			private final TextView                 titleView;
			private final MultiSpinner            spinner;
			private final ArrayAdapter<String>    adapter;

			public ViewHolder( View itemView ) {
				super( itemView );
				this.spinner = itemView.findViewById( R.id.spinner );
				spinner.setTextColor( ContextCompat.getColor( itemView.getContext(), R.color.colorLightGray ) );
				spinner.setTextSize( 18 );
				spinner.setAllText( "All" );
				spinner.setDefaultText( "Select" );
				this.titleView = itemView.findViewById( R.id.title );
				adapter = new ArrayAdapter<>( itemView.getContext(), android.R.layout.simple_spinner_item );
				// The adapter starts empty; setUp refills it for whichever model this recycled
				// holder is showing.
				spinner.setAdapter( adapter, false, this );
			}

			public void setUp( Spinner s ) {
				// The model must be assigned first, because onItemsSelected writes through this
				// reference.
				this.s = s;
				titleView.setText( s.title );
				// Clearing drops the option names of the model this holder showed before.
				adapter.clear();
				for ( BoolData item : s.list ) {
					adapter.add( item.name );
				}
				spinner.setSelected( s.selected );
			}

			@Override
			public void onItemsSelected( boolean[] selected ) {
				// Copies into the existing array in place, because the field is final and populate
				// reads it. The length comes from the incoming array, so that array must not be
				// longer than the model's option list.
				System.arraycopy( selected, 0, this.s.selected, 0, selected.length );
			}
		}
	}

	/**
	 * Single-choice filter where index 0 of the option list means no filter and is never written
	 * to the map.
	 */
	public static class SingleSpinner extends Filter {
		public static final int VIEW_TYPE = 193;
		private final       String        title;
		private final       String        label;
		private final       List<BoolData> list;
		/**
		 * Index into list of the chosen option; it starts at 0, the no-filter entry.
		 */
		private             int          selected;

		public SingleSpinner( String title, String label, Object... params ) {
			this.title = title;
			this.label = label;
			this.list = Spinner.from( params );
		}

		@Override
		public String getTitle() {
			return title + ": " + label;
		}

		@Override
		public void populate( Map<String, String> map ) {
			// Only indexes above 0 put their id under label; with options ("", "Any", "5", "Five")
			// and selected 1, the map gets label mapped to "5".
			if ( selected == 0 )
				return;
			map.put( label, list.get( selected ).id );
		}

		@Override
		public void generate( Map<String, String> map ) {
			String text = map.get( label );
			if ( Strings.isEmpty( text ) ) {
				return;
			}
			// An id that is not in list gives 0, no filter.
			selected = Math.max( indexOf( text ), 0 );
		}

		/**
		 * Returns the first index whose id matches exactly, or -1 when none does.
		 */
		private int indexOf( String id ) {
			for ( int i = 0; i < list.size(); i++ ) {
				if ( list.get( i ).id.equals( id ) ) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Binds a SingleSpinner to a platform Spinner; selection events store the chosen position
		 * in the model.
		 */
		public static class ViewHolder extends RecyclerView.ViewHolder implements AdapterView.OnItemSelectedListener {
			private       SingleSpinner s;
			private final TextView                 titleView;
			private final android.widget.Spinner   spinner;
			private final ArrayAdapter<String>     adapter;

			public ViewHolder( View itemView ) {
				super( itemView );
				this.spinner = itemView.findViewById( R.id.spinner );
				// The listener is set once at construction, so it stays attached while setUp
				// rebinds the holder to other models.
				spinner.setOnItemSelectedListener( this );
				this.titleView = itemView.findViewById( R.id.title );
				adapter = new ArrayAdapter<>( itemView.getContext(), android.R.layout.simple_spinner_item );
				adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
				spinner.setAdapter( adapter );
			}

			public void setUp( SingleSpinner s ) {
				this.s = s;
				titleView.setText( s.title );
				adapter.clear();
				for ( BoolData d : s.list ) {
					adapter.add( d.name );
				}
				// Restores the model's index after the adapter is refilled; the index must be
				// below the new option count.
				spinner.setSelection( s.selected );
			}

			@Override
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
				// Positions equal list indexes because setUp adds names in list order.
				s.selected = position;
			}

			@Override
			public void onNothingSelected( AdapterView<?> parent ) {

			}
		}
	}

	/**
	 * Integer range filter with two thumbs. The track runs one step past min and max, and a thumb
	 * on either outer position means that side has no bound.
	 */
	public static class Slider extends Filter {
		public static final int VIEW_TYPE = 194;
		private final int    min;
		private final int    max;
		private final int    step;
		private final String title;
		private final String minLabel;
		private final String maxLabel;
		/**
		 * Used only for display text; cFormatter, when set, converts between thumb integers and
		 * the map's strings.
		 */
		private final Formatter formatter;
		private final CFormatter cFormatter;
		/**
		 * Thumbs start one step outside the range, meaning no bound on either side; with min 100,
		 * max 1000 and step 50 they start at 50 and 1050.
		 */
		private       int thumb1, thumb2;

		public Slider( String title, String minLabel, int min, String maxLabel, int max, int step, Formatter formatter ) {
			this( title, minLabel, min, maxLabel, max, step, formatter, null );
		}

		public Slider( String title, String minLabel, int min, String maxLabel, int max, int step, Formatter formatter, CFormatter cFormatter ) {
			this.title = title;
			this.minLabel = minLabel;
			this.min = min;
			this.maxLabel = maxLabel;
			this.max = max;
			this.step = step;
			this.formatter = formatter;
			this.cFormatter = cFormatter;
			thumb1 = min - step;
			thumb2 = max + step;
		}

		@Override
		public String getTitle() {
			return title + ": " + minLabel + ": " + maxLabel;
		}

		@Override
		public void populate( Map<String, String> map ) {
			// Rebuilds the two no-bound positions, and a thumb on either of them writes nothing.
			// With min 100, max 1000 and step 50, thumb1 at 300 writes minLabel mapped to "300",
			// while thumb2 at 1050 writes nothing.
			final int min = this.min - step;
			final int max = this.max + step;
			if ( thumb1 != min && thumb1 != max ) {
				// Without a CFormatter the plain integer is written; otherwise front makes the map
				// string, and generate uses back for the reverse.
				String thumb1Val = cFormatter == null ? String.valueOf( thumb1 ) : cFormatter.front( thumb1 );
				map.put( minLabel, thumb1Val );
			}
			if ( thumb2 != max && thumb2 != min ) {
				String thumb2Val = cFormatter == null ? String.valueOf( thumb2 ) : cFormatter.front( thumb2 );
				map.put( maxLabel, thumb2Val );
			}
		}

		@Override
		public void generate( Map<String, String> map ) {
			String min = map.get( minLabel );
			String max = map.get( maxLabel );
			if ( !Strings.isEmpty( min ) ) {
				// Without a CFormatter, Integer.parseInt throws NumberFormatException on
				// non-numeric text; a missing or empty key keeps the current thumb.
				thumb1 = cFormatter == null ? Integer.parseInt( min ) : cFormatter.back( min );
			}
			if ( !Strings.isEmpty( max ) ) {
				thumb2 = cFormatter == null ? Integer.parseInt( max ) : cFormatter.back( max );
			}
		}

		public static class ViewHolder extends RecyclerView.ViewHolder implements MultiSlider.OnThumbValueChangeListener {
			private       Slider s;
			private final MultiSlider                slider;
			private final TextView                   titleView, minView, maxView;

			public ViewHolder( View itemView ) {
				super( itemView );
				slider = itemView.findViewById( R.id.double_slider );
				titleView = itemView.findViewById( R.id.title );
				minView = itemView.findViewById( R.id.text_min );
				maxView = itemView.findViewById( R.id.text_max );
			}

			public void setUp( Slider s ) {
				this.s = s;
				// The listener is removed while the bounds and thumbs are reset, so these
				// programmatic changes do not write into the model, and it is put back once they
				// are done.
				slider.setOnThumbValueChangeListener( null );
				slider.setStep( s.step );
				// The bounds are the model's range widened by one step on each side, so the thumbs
				// can reach the no-bound positions.
				slider.setMax( s.max + s.step, true, true );
				slider.setMin( s.min - s.step, true, true );
				slider.setMax( s.max + s.step, true, true );
				slider.setMin( s.min - s.step, true, true );
				// Thumb 0 is the lower bound and thumb 1 the upper, matching the index check in
				// onValueChanged.
				slider.getThumb( 0 ).setValue( s.thumb1 );
				slider.getThumb( 1 ).setValue( s.thumb2 );
				slider.setOnThumbValueChangeListener( this );

				titleView.setText( s.title );
				minView.setText( format( s.thumb1 ) );
				maxView.setText( format( s.thumb2 ) );
			}

			@Override
			public void onValueChanged( MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value ) {
				// Any thumb index other than 0 or 1 is ignored.
				if ( thumbIndex == 0 ) {
					this.s.thumb1 = value;
					this.minView.setText( format( value ) );
				} else if ( thumbIndex == 1 ) {
					this.s.thumb2 = value;
					this.maxView.setText( format( value ) );
				}
			}

			/**
			 * A value on the widened slider bound is the no-bound position and shows as "Min" or
			 * "Max"; other values use the Formatter if one is set, or else the plain number.
			 */
			private String format( int value ) {
				if ( value == slider.getMin() )
					return "Min";
				else if ( value == slider.getMax() )
					return "Max";
				return s.formatter == null ? String.valueOf( value ) : s.formatter.format( value );
			}

		}

		public interface Formatter {
			String format( int value );
		}

		/**
		 * Two-way conversion; back must undo front so that populate followed by generate restores
		 * the same thumb value.
		 */
		public interface CFormatter {
			String front( int value );

			int back( String value );
		}
	}

	/**
	 * Range filter over a list of id/name pairs. Thumbs move over list indexes, with -1 and the
	 * list size as the no-bound positions, and the map stores ids rather than indexes.
	 */
	public static class SliderValues extends Filter {
		public static final int VIEW_TYPE = 195;
		private final String title;
		private final String minLabel;
		private final String maxLabel;
		private final int    min;
		private final int    max;
		private final int    step;
		private final List<BoolData> list;
		private       int    thumb1, thumb2;

		public SliderValues( String title, String minLabel, String maxLabel, Object... params ) {
			this.title = title;
			this.minLabel = minLabel;
			this.maxLabel = maxLabel;
			this.list = Spinner.from( params );
			this.min = 0;
			// With three options max is 2, so the thumbs start at -1 and 3 and step is always 1.
			this.max = list.size() - 1;
			this.step = 1;
			thumb1 = this.min - step;
			thumb2 = max + step;
		}

		@Override
		public String getTitle() {
			return title + ": " + minLabel + ": " + maxLabel;
		}

		@Override
		public void populate( Map<String, String> map ) {
			final int min = this.min - step;
			final int max = this.max + step;
			// A thumb inside the range writes the id at its index; with ids "a", "b", "c" and
			// thumb1 at 1, minLabel gets "b".
			if ( thumb1 != min && thumb1 != max )
				map.put( minLabel, list.get( thumb1 ).id );
			if ( thumb2 != max && thumb2 != min )
				map.put( maxLabel, list.get( thumb2 ).id );
		}

		@Override
		public void generate( Map<String, String> map ) {
			String min = map.get( minLabel );
			String max = map.get( maxLabel );
			if ( !Strings.isEmpty( min ) ) {
				// An id that is not in list makes indexOf return -1, which is the same as the
				// lower no-bound position.
				thumb1 = indexOf( min );
			}
			if ( !Strings.isEmpty( max ) ) {
				thumb2 = indexOf( max );
			}
		}

		private int indexOf( String id ) {
			for ( int i = 0; i < list.size(); i++ ) {
				if ( list.get( i ).id.equals( id ) ) {
					return i;
				}
			}
			return -1;
		}

		public static class ViewHolder extends RecyclerView.ViewHolder implements MultiSlider.OnThumbValueChangeListener {
			private       SliderValues s;
			private final MultiSlider    slider;
			private final TextView       titleView, minView, maxView;

			public ViewHolder( View itemView ) {
				super( itemView );
				slider = itemView.findViewById( R.id.double_slider );
				titleView = itemView.findViewById( R.id.title );
				minView = itemView.findViewById( R.id.text_min );
				maxView = itemView.findViewById( R.id.text_max );
			}

			/**
			 * Follows the same sequence as Slider's setUp; with a step of 1, each stop on the
			 * track is one list entry.
			 */
			public void setUp( SliderValues s ) {
				this.s = s;
				slider.setOnThumbValueChangeListener( null );
				slider.setStep( s.step );
				slider.setMax( s.max + s.step, true, true );
				slider.setMin( s.min - s.step, true, true );
				slider.setMax( s.max + s.step, true, true );
				slider.setMin( s.min - s.step, true, true );
				slider.getThumb( 0 ).setValue( s.thumb1 );
				slider.getThumb( 1 ).setValue( s.thumb2 );
				slider.setOnThumbValueChangeListener( this );

				titleView.setText( s.title );
				minView.setText( format( s.thumb1 ) );
				maxView.setText( format( s.thumb2 ) );
			}

			@Override
			public void onValueChanged( MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value ) {
				if ( thumbIndex == 0 ) {
					this.s.thumb1 = value;
					this.minView.setText( format( value ) );
				} else if ( thumbIndex == 1 ) {
					this.s.thumb2 = value;
					this.maxView.setText( format( value ) );
				}
			}

			private String format( int value ) {
				if ( value == slider.getMin() )
					return "Min";
				else if ( value == slider.getMax() )
					return "Max";
				// Any value that is not on a bound is a list index and shows as that option's
				// name.
				return s.list.get( value ).name;
			}

		}
	}

	/**
	 * On/off filter; when ticked it writes label with the fixed value "selected", and generate
	 * looks only at whether the key is present.
	 */
	public static class Check extends Filter {
		public static final int VIEW_TYPE = 196;
		private final String title;
		private final String label;
		private       boolean selected;

		public Check( String title, String label ) {
			this.title = title;
			this.label = label;
		}

		@Override
		public String getTitle() {
			return title + ": " + label;
		}

		@Override
		public void populate( Map<String, String> map ) {
			if ( selected ) {
				map.put( label, "selected" );
			}
		}

		@Override
		public void generate( Map<String, String> map ) {
			if ( map.containsKey( label ) ) {
				// The key's presence alone turns it on, whatever its value; a missing key leaves
				// the current state instead of clearing it.
				selected = true;
			}
		}

		public static class ViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
			private       Check         check;
			private final TextView      titleView;
			private final CheckBox      checkBox;

			public ViewHolder( View itemView ) {
				super( itemView );
				titleView = itemView.findViewById( R.id.title );
				checkBox = itemView.findViewById( R.id.checkbox );
				// The listener is attached once, and each change writes into whichever Check the
				// holder is currently bound to.
				checkBox.setOnCheckedChangeListener( this );
			}

			public void setUp( Check check ) {
				this.check = check;
				titleView.setText( check.title );
				checkBox.setChecked( check.selected );
			}

			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				check.selected = isChecked;
			}

		}
	}

	/**
	 * Free-text filter; a null or empty value adds no map entry.
	 */
	public static class Edit extends Filter {
		public static final int VIEW_TYPE = 197;
		private final String title;
		private final String label;
		private       String value;

		public Edit( String title, String label ) {
			this.title = title;
			this.label = label;
		}

		@Override
		public String getTitle() {
			return title + ": " + label;
		}

		@Override
		public void populate( Map<String, String> map ) {
			if ( !Strings.isEmpty( value ) ) {
				map.put( label, value );
			}
		}

		@Override
		public void generate( Map<String, String> map ) {
			// Unlike the other rows, this replaces value even when the key is missing, which sets
			// it to null.
			value = map.get( label );
		}

		public static class ViewHolder extends RecyclerView.ViewHolder implements TextWatcher {
			private       Edit      edit;
			private final TextView  titleView;
			private final EditText  editText;

			public ViewHolder( View itemView ) {
				super( itemView );
				titleView = itemView.findViewById( R.id.title );
				editText = itemView.findViewById( R.id.edit );
				editText.addTextChangedListener( this );
			}

			public void setUp( Edit edit ) {
				this.edit = edit;
				titleView.setText( edit.title );
				// setText notifies the attached TextWatcher, whose onTextChanged writes the same
				// text back into edit.value, so edit must be assigned before this line.
				editText.setText( edit.value );
			}

			@Override
			public void onTextChanged( CharSequence c, int start, int before, int count ) {
				edit.value = c.toString();
			}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

			}

			@Override
			public void afterTextChanged( Editable s ) {

			}
		}
	}
}
