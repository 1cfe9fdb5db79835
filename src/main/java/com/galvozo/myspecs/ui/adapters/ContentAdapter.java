/*
 * Turns each SpecBase, Spec and Filter row into its view. getItemType reads the row class's
 * VIEW_TYPE by reflection, onCreateHolder inflates the layout and builds the ViewHolder for that
 * number, and onBindHolder casts holder and row to the classes for the holder's view type and
 * calls setUp. A new row class needs three things that agree: a public static VIEW_TYPE, a case in
 * onCreateHolder and a case in onBindHolder. The shared CompositeDisposable goes only to Spin
 * holders.
 */
package com.galvozo.myspecs.ui.adapters;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galvozo.myspecs.R;
import com.galvozo.myspecs.ui.models.Filter;
import com.galvozo.myspecs.ui.models.Spec;
import com.galvozo.myspecs.ui.models.SpecBase;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Adapter for the SpecBase rows (specs, articles, comments, filters): each row type's VIEW_TYPE
 * picks its layout and ViewHolder. Comp rows share some VIEW_TYPE values with Spec rows and are
 * not shown here.
 */
public class ContentAdapter extends BaseAdapter {

    /**
     * Holds the holders' background loads (360 spin frames).
     */
    private final CompositeDisposable compositeDisposable;

    /**
     * When made by BaseActivity.getAdapter, this is the activity's disposable, which onDestroy
     * disposes, ending the Spin holders' loads with the screen.
     */
    public ContentAdapter(Activity activity, CompositeDisposable compositeDisposable) {
        super(activity);
        this.compositeDisposable = compositeDisposable;
    }

    /**
     * Every row class declares its own public static VIEW_TYPE.
     */
    @Override
    public int getItemType(int position) {
        try {
            // getField finds public fields only, searching superclasses too, so a class with no
            // VIEW_TYPE of its own takes its parent's; a missing or non-public one throws
            // NoSuchFieldException, caught below. getInt(null) reads the static value.
            return list.get(position).getClass().getField("VIEW_TYPE").getInt(null);
        } catch (ReflectiveOperationException e) {
            // Rethrown unchecked with the class name, since getItemViewType cannot throw a checked
            // exception.
            throw new IllegalArgumentException("No VIEW_TYPE in " + list.get(position).getClass(), e);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        // Case labels must be constants, so each VIEW_TYPE here has to be a static final int, and
        // all of them distinct, or this switch does not compile.
        switch (viewType) {
            case SpecBase.Text.VIEW_TYPE: return new SpecBase.Text.ViewHolder(inflate(R.layout.view_text, parent), activity);
            case SpecBase.Image.VIEW_TYPE: return new SpecBase.Image.ViewHolder(inflate(R.layout.view_image, parent), activity);
            // Spin is the only holder given the disposable instead of the activity.
            case SpecBase.Spin.VIEW_TYPE: return new SpecBase.Spin.ViewHolder(inflate(R.layout.view_image_spin, parent), compositeDisposable);
            case SpecBase.Web.VIEW_TYPE: return new SpecBase.Web.ViewHolder(inflate(R.layout.view_web, parent));
            case SpecBase.Pages.VIEW_TYPE: return new SpecBase.Pages.ViewHolder(inflate(R.layout.view_simple_spinner, parent));
            case SpecBase.Rating.VIEW_TYPE: return new SpecBase.Rating.ViewHolder(inflate(R.layout.view_simple_ratings, parent));
            // Button1, Button2 and Spec.Button share the view_button layout but keep separate view
            // types, so each gets its own holder class and setUp.
            case SpecBase.Button1.VIEW_TYPE: return new SpecBase.Button1.ViewHolder(inflate(R.layout.view_button, parent), activity);
            case SpecBase.Button2.VIEW_TYPE: return new SpecBase.Button2.ViewHolder(inflate(R.layout.view_button, parent), activity);
            case SpecBase.Favourite.VIEW_TYPE: return new SpecBase.Favourite.ViewHolder(inflate(R.layout.view_add_tos, parent), activity);
            case Spec.Title.VIEW_TYPE: return new Spec.Title.ViewHolder(inflate(R.layout.item_specs_title, parent));
            case Spec.Entry.VIEW_TYPE: return new Spec.Entry.ViewHolder(inflate(R.layout.item_specs_entry, parent), activity);
            case Spec.Button.VIEW_TYPE: return new Spec.Button.ViewHolder(inflate(R.layout.view_button, parent), activity);
            case Spec.Highlights.VIEW_TYPE: return new Spec.Highlights.ViewHolder(inflate(R.layout.view_highlights, parent));
            case Spec.Hits.VIEW_TYPE: return new Spec.Hits.ViewHolder(inflate(R.layout.view_hits, parent));
            case Spec.Slider.VIEW_TYPE: return new Spec.Slider.ViewHolder(inflate(R.layout.view_slider, parent), activity);
            case Spec.Comment.VIEW_TYPE: return new Spec.Comment.ViewHolder(inflate(R.layout.item_view_comments, parent), activity);
            case Filter.Title.VIEW_TYPE: return new Filter.Title.ViewHolder(inflate(R.layout.item_filter_title, parent));
            case Filter.Spinner.VIEW_TYPE: return new Filter.Spinner.ViewHolder(inflate(R.layout.view_spinner, parent));
            case Filter.SingleSpinner.VIEW_TYPE: return new Filter.SingleSpinner.ViewHolder(inflate(R.layout.view_single_spinner, parent));
            // Slider and SliderValues share view_double_slider, but their separate types mean a
            // recycled holder is only rebound to a row of its own class.
            case Filter.Slider.VIEW_TYPE: return new Filter.Slider.ViewHolder(inflate(R.layout.view_double_slider, parent));
            case Filter.SliderValues.VIEW_TYPE: return new Filter.SliderValues.ViewHolder(inflate(R.layout.view_double_slider, parent));
            case Filter.Check.VIEW_TYPE: return new Filter.Check.ViewHolder(inflate(R.layout.view_check, parent));
            case Filter.Edit.VIEW_TYPE: return new Filter.Edit.ViewHolder(inflate(R.layout.view_edit, parent));
            // Reached by a row class whose VIEW_TYPE has no case above; the message gives the
            // number.
            default: throw new IllegalArgumentException("Unknown view type " + viewType);
        }
    }

    @Override
    public void onBindHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = list.get(position);
        // Switches on the holder's view type, which RecyclerView set from getItemType when the
        // holder was made, so the holder cast matches the class onCreateHolder built.
        switch (holder.getItemViewType()) {
            case SpecBase.Text.VIEW_TYPE: ((SpecBase.Text.ViewHolder) holder).setUp((SpecBase.Text) item); break;
            case SpecBase.Image.VIEW_TYPE: ((SpecBase.Image.ViewHolder) holder).setUp((SpecBase.Image) item); break;
            case SpecBase.Spin.VIEW_TYPE: ((SpecBase.Spin.ViewHolder) holder).setUp((SpecBase.Spin) item); break;
            case SpecBase.Web.VIEW_TYPE: ((SpecBase.Web.ViewHolder) holder).setUp((SpecBase.Web) item); break;
            case SpecBase.Pages.VIEW_TYPE: ((SpecBase.Pages.ViewHolder) holder).setUp((SpecBase.Pages) item); break;
            case SpecBase.Rating.VIEW_TYPE: ((SpecBase.Rating.ViewHolder) holder).setUp((SpecBase.Rating) item); break;
            case SpecBase.Button1.VIEW_TYPE: ((SpecBase.Button1.ViewHolder) holder).setUp((SpecBase.Button1) item); break;
            case SpecBase.Button2.VIEW_TYPE: ((SpecBase.Button2.ViewHolder) holder).setUp((SpecBase.Button2) item); break;
            case SpecBase.Favourite.VIEW_TYPE: ((SpecBase.Favourite.ViewHolder) holder).setUp((SpecBase.Favourite) item); break;
            case Spec.Title.VIEW_TYPE: ((Spec.Title.ViewHolder) holder).setUp((Spec.Title) item); break;
            case Spec.Entry.VIEW_TYPE: ((Spec.Entry.ViewHolder) holder).setUp((Spec.Entry) item); break;
            case Spec.Button.VIEW_TYPE: ((Spec.Button.ViewHolder) holder).setUp((Spec.Button) item); break;
            case Spec.Highlights.VIEW_TYPE: ((Spec.Highlights.ViewHolder) holder).setUp((Spec.Highlights) item); break;
            case Spec.Hits.VIEW_TYPE: ((Spec.Hits.ViewHolder) holder).setUp((Spec.Hits) item); break;
            case Spec.Slider.VIEW_TYPE: ((Spec.Slider.ViewHolder) holder).setUp((Spec.Slider) item); break;
            case Spec.Comment.VIEW_TYPE: ((Spec.Comment.ViewHolder) holder).setUp((Spec.Comment) item); break;
            case Filter.Title.VIEW_TYPE: ((Filter.Title.ViewHolder) holder).setUp((Filter.Title) item); break;
            case Filter.Spinner.VIEW_TYPE: ((Filter.Spinner.ViewHolder) holder).setUp((Filter.Spinner) item); break;
            case Filter.SingleSpinner.VIEW_TYPE: ((Filter.SingleSpinner.ViewHolder) holder).setUp((Filter.SingleSpinner) item); break;
            case Filter.Slider.VIEW_TYPE: ((Filter.Slider.ViewHolder) holder).setUp((Filter.Slider) item); break;
            case Filter.SliderValues.VIEW_TYPE: ((Filter.SliderValues.ViewHolder) holder).setUp((Filter.SliderValues) item); break;
            case Filter.Check.VIEW_TYPE: ((Filter.Check.ViewHolder) holder).setUp((Filter.Check) item); break;
            // A type with no case leaves the holder unbound without an error; onCreateHolder
            // already throws for such a type, and BaseAdapter binds the footer itself, so it never
            // gets here.
            case Filter.Edit.VIEW_TYPE: ((Filter.Edit.ViewHolder) holder).setUp((Filter.Edit) item); break;
        }
    }
}
