/*
 * Shows acceptance items in a RecyclerView and records each checkbox state in a map keyed by the
 * item object. Each row has a short text, a long text, a checkbox and a mandatory marker. The
 * constructor seeds the map. bindData reads the map to set each checkbox, and the checkbox
 * listener writes back to it. Callers read the states through ObtenerValores, or call
 * ObligatoriosMarcados to learn whether every mandatory item is checked. A tap anywhere on a row
 * toggles its checkbox through the same listener.
 */
package es.pelladex.signature.dfsignature.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.pelladex.signature.dfsignature.R;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureAceptacion;

import java.util.HashMap;
import java.util.List;

public class AceptacionesListAdapter extends RecyclerView.Adapter {

    /**
     * Every item has an entry from the start, false until its box is checked, so items whose row
     * was never bound still count.
     */
    private HashMap<SignatureAceptacion, Boolean> valores = new HashMap<>();
    private final List<SignatureAceptacion> items;

    public AceptacionesListAdapter(List<SignatureAceptacion> items) {
        this.valores = new HashMap<>();
        this.items = items;
        // Each item starts as false. Items that are equal as HashMap keys share a single entry.
        for (SignatureAceptacion item : items) valores.put(item, false);
    }

    public SignatureAceptacion getItem(int position) {
        // Positions at or past the end give null. For example, position 3 with 3 items returns
        // null instead of reading the list.
        if ((getItemCount() - 1) >= position) {
            return items.get(position);
        } else
            return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout resource id from getItemViewType, so it is inflated directly.
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        return new AceptacionListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        AceptacionListViewHolder listViewHolder = (AceptacionListViewHolder) holder;
        listViewHolder.bindData(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the live map, not a copy. Later checkbox changes appear in it, and changes the
     * caller makes alter what rebound rows show.
     */
    public HashMap<SignatureAceptacion, Boolean> ObtenerValores() {
        return valores;
    }

    /**
     * Returns true unless a mandatory item is unchecked. An empty list gives true.
     */
    public Boolean ObligatoriosMarcados() {
        Boolean faltan = false;
        for (SignatureAceptacion item : valores.keySet()) {
            if (item.Obligatoria) {
                if (valores.get(item) == false) {
                    faltan = true;
                }
            }
        }
        return !faltan;
    }

    public class AceptacionListViewHolder extends RecyclerView.ViewHolder {
        TextView lblNombre;
        TextView lblLargo;
        CheckBox chkAceptacion;
        ImageView iconObligatoria;
        View itemContainer;

        public AceptacionListViewHolder(View itemView) {
            super(itemView);
            lblNombre = itemView.findViewById(R.id.lblNombre);
            lblLargo = itemView.findViewById(R.id.lblAdicional);
            chkAceptacion = itemView.findViewById(R.id.chkAceptacion);
            iconObligatoria = itemView.findViewById(R.id.iconOblig);
            itemContainer = itemView;
        }

        public void bindData(final SignatureAceptacion viewModel) {

            // The listener is removed before setChecked. On a recycled row the old listener still
            // holds the previous item, so restoring this item's state would store the value under
            // the wrong key.
            chkAceptacion.setOnCheckedChangeListener(null);

            // Covers items added to the list after construction, so the get below never unboxes a
            // null.
            if (!valores.containsKey(viewModel)) {
                valores.put(viewModel, false);
            }

            lblNombre.setText(viewModel.TextoCorto+(viewModel.Obligatoria ? " *":""));
            lblLargo.setText(viewModel.TextoLargo);
            chkAceptacion.setChecked(valores.get(viewModel));
            iconObligatoria.setVisibility((viewModel.Obligatoria ? View.VISIBLE:View.GONE));

            chkAceptacion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    valores.put(viewModel, isChecked);
                }
            });

            // A row tap toggles the box, which fires the listener above, so both paths update
            // valores.
            itemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chkAceptacion.toggle();
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the same layout id, and onCreateViewHolder inflates it as its
        // viewType.
        return R.layout.aceptaciones_list_adapter;
    }
}
