/*
 * Lists email recipient strings in a RecyclerView and lets the user add or remove them. The
 * adapter works directly on the list passed to it, so the caller's list changes too. anhadirValor
 * appends an entry. A tap on the delete icon or anywhere on a row removes that entry. After every
 * change the whole list is redrawn and cb.changed() is called, so cb must be non-null before the
 * first change.
 */
package es.pelladex.signature.dfsignature.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.pelladex.signature.dfsignature.R;

import java.util.ArrayList;
import java.util.List;

public class DestinatariosMailListAdapter extends RecyclerView.Adapter {

    private DestinatariosListViewHolderChanged cb = null;
    private final List<String> items;

    public String getItem(int position) {
        // Positions at or past the end give null instead of reading the list.
        if ((getItemCount() - 1) >= position) {
            return items.get(position);
        } else
            return null;
    }

    public DestinatariosMailListAdapter(List<String> items, DestinatariosListViewHolderChanged cb) {
        this.items = items;
        this.cb = cb;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        return new DestinatarioListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        DestinatarioListViewHolder listViewHolder = (DestinatarioListViewHolder) holder;
        listViewHolder.bindData(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns a new ArrayList holding the same strings, so the caller can change it without
     * touching the adapter's list.
     */
    public ArrayList<String> ObtenerValores() {
        ArrayList<String> correos = new ArrayList<>();
        correos.addAll(items);
        return correos;
    }

    /**
     * Duplicates are not checked, so the same address can be added twice.
     */
    public void anhadirValor(String valor) {
        items.add(valor);
        notifyDataSetChanged();
        cb.changed();
    }

    public class DestinatarioListViewHolder extends RecyclerView.ViewHolder {
        TextView lblDestinatario;
        ImageView imgDelete;
        View itemContainer;

        public DestinatarioListViewHolder(View itemView) {
            super(itemView);
            lblDestinatario = itemView.findViewById(R.id.lblCorreo);
            imgDelete = itemView.findViewById(R.id.imgDelete);
            itemContainer = itemView;
        }

        public void bindData(final String viewModel) {
            lblDestinatario.setText(viewModel);
            imgDelete.setVisibility(View.VISIBLE);

            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // List.remove(Object) drops the first entry equal to this text. With duplicate
                    // addresses, one copy remains.
                    items.remove(viewModel);
                    notifyDataSetChanged();
                    cb.changed();
                }
            });

            // A tap on the row body removes the entry the same way the delete icon does.
            itemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    items.remove(viewModel);
                    notifyDataSetChanged();
                    cb.changed();
                }
            });
        }
    }

    /**
     * Fired after each add or remove, once the list has already changed and a redraw has been
     * requested.
     */
    public interface DestinatariosListViewHolderChanged {
        void changed();
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.destinatarios_mail_adapter;
    }
}
