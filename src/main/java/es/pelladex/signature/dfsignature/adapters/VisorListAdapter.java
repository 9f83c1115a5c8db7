/*
 * Shows a list of SignatureVisor entries in a RecyclerView, each row drawn from the
 * visores_list_adapter layout with a name and a description. getItemViewType hands the layout
 * resource id to onCreateViewHolder as the view type. onCreateViewHolder inflates that layout and
 * wraps it in a VisorListViewHolder. onBindViewHolder then fills the holder from the list entry at
 * the same position. The adapter keeps the caller's list rather than a copy, so entries the caller
 * adds or removes show up only after the adapter is notified.
 */
package es.pelladex.signature.dfsignature.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.pelladex.signature.dfsignature.R;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureVisor;

import java.util.List;

public class VisorListAdapter extends RecyclerView.Adapter {
    private final List<SignatureVisor> items;
    /**
     * Returns the entry at position, or null when position is at or past the end; for three items,
     * positions 0 to 2 give entries and 3 gives null.
     */
    public SignatureVisor getItem(int position)
    {
        if(getItemCount()-1>=position)
            return items.get(position);
        return null;
    }

    public VisorListAdapter(List<SignatureVisor> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Here viewType is the layout id from getItemViewType, so it can be inflated directly;
        // attachToRoot false leaves attaching the row to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new VisorListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((VisorListViewHolder) holder).bindData(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public int getItemViewType(int position)
    {
        // Every row has the same type, and the layout id doubles as that type so
        // onCreateViewHolder needs no lookup table.
        return R.layout.visores_list_adapter;
    }
    public class VisorListViewHolder extends RecyclerView.ViewHolder {
        TextView lblNombre;
        TextView lblDescripcion;
        ImageView imgIndicator;
        ImageView imgArrow;
        int colorEnabledName;
        int colorEnabledLI;
        int colorDisabled;
        /**
         * Looks up the row's views once per holder so that binding only sets text; the indicator
         * field is bound to the imgSeparator view.
         */
        public VisorListViewHolder(View itemView) {
            super(itemView);
            lblNombre=itemView.findViewById(R.id.lblNombre);
            lblDescripcion=itemView.findViewById(R.id.lblDescripcion);
            imgIndicator =itemView.findViewById(R.id.imgSeparator);
            imgArrow=itemView.findViewById(R.id.imgArrow);
            colorEnabledName=itemView.getResources().getColor(R.color.colorPrimaryDark);
            colorEnabledLI=itemView.getResources().getColor(R.color.signLI);
            colorDisabled=itemView.getResources().getColor(R.color.signLI_disabled);
        }

        public void bindData(SignatureVisor visor) {
            lblNombre.setText(visor.Nombre);
            // An empty description shows a fixed placeholder text instead of a blank line.
            if(visor.Descripcion.isEmpty())
                lblDescripcion.setText("Sin descripción.");
            else
                lblDescripcion.setText(visor.Descripcion);

        }
    }
}
