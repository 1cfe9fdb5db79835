/*
 * A placeholder fragment that uses the base cache defaults. Its server load returns a single text
 * item saying it was loaded.
 */
package com.galvozo.myspecs.ui.fragments;

import com.galvozo.myspecs.ui.adapters.BaseAdapter;
import com.galvozo.myspecs.ui.adapters.NullAdapter;
import com.galvozo.myspecs.ui.models.SpecBase;

import java.util.Collections;
import java.util.List;

public class NullFragment extends BaseFragment<SpecBase> {

    @Override
    public boolean isGrid() {
        return false;
    }

    @Override
    public BaseAdapter getAdapter() {
        return new NullAdapter(getActivity());
    }

    @Override
    public List<SpecBase> loadServer() throws Throwable {
        return Collections.singletonList(new SpecBase.Text("Oops. NullFragment called loading."));
    }
}
