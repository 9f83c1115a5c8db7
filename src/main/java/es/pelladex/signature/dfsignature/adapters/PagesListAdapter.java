/*
 * Shows one checkbox row per page number, from 1 to pages, and keeps the selected page numbers in
 * valores. Each row is bound with position + 1, and its checkbox listener adds or removes that
 * number. SelectAll replaces the list with every page and redraws, so all boxes appear checked.
 * Callers read the selection through ObtenerValores.
 */
package es.pelladex.signature.dfsignature.adapters;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.pelladex.signature.dfsignature.R;

import java.util.ArrayList;

public class PagesListAdapter extends RecyclerView.Adapter {

    private Integer pages = 0;
    /**
     * Holds selected page numbers without duplicates, in the order they were checked. After
     * SelectAll they are in ascending order.
     */
    private ArrayList<Integer> valores = new ArrayList<>();

    public PagesListAdapter(Integer pages) {
        this.valores = new ArrayList<>();
        this.pages = pages;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        return new PageListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        PageListViewHolder listViewHolder = (PageListViewHolder) holder;
        // Pages are 1-based, so position 0 shows page 1.
        listViewHolder.bindData((position + 1));
    }

    @Override
    public int getItemCount() {
        return pages;
    }

    /**
     * Returns the current list object. SelectAll swaps in a new list, so a reference taken earlier
     * stops tracking the selection.
     */
    public ArrayList<Integer> ObtenerValores() {
        return valores;
    }

    public void SelectAll() {
        this.valores = new ArrayList<>();
        // For pages = 3 the loop adds 1, 2 and 3. For pages = 0 the list stays empty.
        for (int i = 1; i < (this.pages + 1); i++) {
            this.valores.add(i);
        }
        notifyDataSetChanged();
    }

    public class PageListViewHolder extends RecyclerView.ViewHolder {
        TextView lblPage;
        CheckBox chkPage;
        ImageView iconObligatoria;
        View itemContainer;

        public PageListViewHolder(View itemView) {
            super(itemView);
            lblPage = itemView.findViewById(R.id.lblPage);
            chkPage = itemView.findViewById(R.id.chkPage);
            iconObligatoria = itemView.findViewById(R.id.iconOblig);
            itemContainer = itemView;
        }

        public void bindData(final Integer viewModel) {

            // The listener is removed before setChecked. Otherwise restoring a recycled row would
            // run the previous page's listener and change that page's selection.
            chkPage.setOnCheckedChangeListener(null);

            lblPage.setText(Html.fromHtml("Página <b>" + viewModel + "</b>"));
            chkPage.setChecked(valores.contains(viewModel));

            chkPage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (!valores.contains(viewModel)) {
                            valores.add(viewModel);
                        }
                    } else {
                        if (valores.contains(viewModel)) {
                            // viewModel is an Integer, so remove(Object) is chosen and removes by
                            // value. An int argument would remove by index instead.
                            valores.remove(viewModel);
                        }
                    }
                }
            });

            // A row tap toggles the box, which goes through the listener above.
            itemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chkPage.toggle();
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.pages_list_adapter;
    }

}
