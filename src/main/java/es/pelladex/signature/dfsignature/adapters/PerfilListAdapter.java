/*
 * Lists signature profiles for one viewer id. Each row shows the profile's name, an optional
 * description, the number of signatures in its signing pattern and how many documents are stored
 * for it. The document count comes from SignatureStorage.ObtenerDocumentos on each bind, using the
 * viewer id from the constructor and the profile's Id. Rows only display data; no click handling
 * or selection state is kept here.
 */
package es.pelladex.signature.dfsignature.adapters;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.pelladex.signature.dfsignature.R;
import es.pelladex.signature.dfsignature.filesystem.SignatureStorage;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignaturePerfil;

import java.util.ArrayList;
import java.util.List;

public class PerfilListAdapter extends RecyclerView.Adapter {

    private final List<SignaturePerfil> items;
    private final Integer idVisor;

    public PerfilListAdapter(List<SignaturePerfil> items, Integer idVisor) {
        this.items = items;
        this.idVisor = idVisor;
    }

    public SignaturePerfil getItem(int position) {
        // Positions at or past the end give null instead of reading the list.
        if ((getItemCount() - 1) >= position) {
            return items.get(position);
        } else
            return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        return new PerfilListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        PerfilListViewHolder perfilListViewHolder = (PerfilListViewHolder) holder;
        perfilListViewHolder.bindData(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class PerfilListViewHolder extends RecyclerView.ViewHolder {
        TextView lblNombre;
        TextView lblFirmas;
        TextView lblDescripcion;
        TextView lblDocumentos;
        ImageView imgIndicator;
        ImageView imgArrow;
        int colorEnabledName, colorEnabledLI, colorDisabled;

        public PerfilListViewHolder(View itemView) {
            super(itemView);
            lblNombre = itemView.findViewById(R.id.lblNombre);
            lblFirmas = itemView.findViewById(R.id.lblFirmas);
            lblDescripcion = itemView.findViewById(R.id.lblDescripcion);
            lblDocumentos = itemView.findViewById(R.id.lblDocumentos);
            imgIndicator = itemView.findViewById(R.id.imgSeparator);
            imgArrow = itemView.findViewById(R.id.imgArrow);

            // Colours are resolved once per holder, not on every bind.
            colorEnabledName = itemView.getResources().getColor(R.color.colorPrimaryDark);
            colorEnabledLI = itemView.getResources().getColor(R.color.signLI);
            colorDisabled = itemView.getResources().getColor(R.color.signLI_disabled);
        }

        public void bindData(final SignaturePerfil viewModel) {
            this.lblNombre.setText(viewModel.Nombre);

            // Stays 0 when the profile has no pattern or the pattern has no signature list.
            // Otherwise it is the size of that list.
            Integer firmas = 0;
            if (viewModel.PatronFirmado != null) {
                if (viewModel.PatronFirmado.Firmas != null) {
                    firmas = viewModel.PatronFirmado.Firmas.size();
                }
            }

            // Read from storage on every bind, so the count reflects what is stored when the row
            // is drawn. Only size() is used.
            ArrayList docs = SignatureStorage.ObtenerDocumentos(lblNombre.getContext(), idVisor, viewModel.Id);

            // Both branches set text and visibility because recycled holders keep the previous
            // profile's values. A null or empty description hides the view with GONE.
            if (viewModel.Descripcion != null && !viewModel.Descripcion.isEmpty()) {
                this.lblDescripcion.setText(viewModel.Descripcion);
                this.lblDescripcion.setVisibility(View.VISIBLE);
            } else {
                this.lblDescripcion.setText("");
                this.lblDescripcion.setVisibility(View.GONE);
            }
            // Html.fromHtml renders the bold label. For example, 4 stored documents shows
            // "Documentos: 4" with the label in bold.
            this.lblDocumentos.setText(Html.fromHtml("<b>Documentos</b>: " + String.valueOf(docs.size())));
            this.lblFirmas.setText(Html.fromHtml("<b>Firmas</b>: " + firmas));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.perfiles_list_adapter;
    }
}
