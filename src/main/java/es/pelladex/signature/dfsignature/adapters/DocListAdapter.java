/*
 * Lists signature documents for one viewer id and profile id, with an optional case-insensitive
 * name filter. filteredItems rebuilds the visible list each time it is called. getItemCount,
 * getItem and onBindViewHolder all go through it, so positions always refer to the filtered list.
 * Each row shows size, page count, applied and required signatures, id, modification text, a
 * pending-upload marker and a preview image. Profiles, upload state and the preview are read
 * through SignatureStorage and the document at bind time.
 */
package es.pelladex.signature.dfsignature.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.pelladex.signature.dfsignature.R;
import es.pelladex.signature.dfsignature.filesystem.SignatureStorage;
import es.pelladex.signature.dfsignature.helpers.FileSize;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureDocumento;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignaturePerfil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DocListAdapter extends RecyclerView.Adapter {

    private final List<SignatureDocumento> items;
    private final Integer idVisor;
    private final Integer idPerfil;
    /**
     * Null or empty means no filtering.
     */
    private String filter = null;

    public DocListAdapter(List<SignatureDocumento> items, Integer idVisor, Integer idPerfil) {
        this.items = items;
        this.idVisor = idVisor;
        this.idPerfil = idPerfil;
    }

    public void setFilter(String filter) {
        this.filter = filter;
        // A full refresh is needed because the item count and positions change with the filter.
        notifyDataSetChanged();
    }

    public void removeFilter() {
        this.filter = null;
        notifyDataSetChanged();
    }

    public String getFilter() {return this.filter; }

    public List<SignatureDocumento> filteredItems() {
        List<SignatureDocumento> result = new ArrayList<>();
        if (filter == null || filter.isEmpty()) {
            // Returns the backing list itself when unfiltered, and a new list otherwise.
            return items;
        } else {
            for (SignatureDocumento doc : items) {
                // Matching is a substring test on upper-cased text. For example, filter "fac"
                // matches "Factura 2" because "FACTURA 2" contains "FAC".
                if (doc.Nombre.toUpperCase().contains(filter.toUpperCase())) {
                    result.add(doc);
                }
            }
        }
        return result;
    }

    public SignatureDocumento getItem(int position) {
        // The position is in the filtered list. With a filter set, position 0 is the first
        // matching document, not items.get(0).
        if ((getItemCount() - 1) >= position) {
            return filteredItems().get(position);
        } else
            return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        return new DocListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        DocListViewHolder listViewHolder = (DocListViewHolder) holder;
        listViewHolder.bindData(filteredItems().get(position));
    }

    @Override
    public int getItemCount() {
        return filteredItems().size();
    }


    public class DocListViewHolder extends RecyclerView.ViewHolder {
        TextView lblNombreDoc;
        TextView lblNombrePerfil;
        TextView lblSize;
        TextView lblPags;
        TextView lblSigs;
        TextView lblId;
        TextView lblFecha;
        ImageView imgPreview;
        ImageView iconPendiente;

        public DocListViewHolder(View itemView) {
            super(itemView);
            lblNombreDoc = itemView.findViewById(R.id.lblNombreDocumento);
            lblNombrePerfil = itemView.findViewById(R.id.lblNombrePerfil);
            lblSize = itemView.findViewById(R.id.lblSize);
            lblPags = itemView.findViewById(R.id.lblPags);
            lblSigs = itemView.findViewById(R.id.lblSigs);
            lblId = itemView.findViewById(R.id.lblIdDocumento);
            lblFecha = itemView.findViewById(R.id.lblFecha);
            imgPreview = itemView.findViewById(R.id.imgPreview);
            iconPendiente = itemView.findViewById(R.id.iconPendiente);
        }

        public void bindData(final SignatureDocumento viewModel) {
            lblNombreDoc.setText(viewModel.Nombre);
            lblSize.setText(FileSize.FormatearTamanho(viewModel.Tamanho.intValue(), true));
            lblPags.setText(String.valueOf(viewModel.Paginas));

            // If several profiles share the id, the last match wins. A profile with Id equal to
            // idPerfil must exist for idVisor, because perfil is dereferenced below. Counts stay 0
            // when it has no pattern or the pattern has no signature list.
            SignaturePerfil perfil = null;
            for (SignaturePerfil prf : SignatureStorage.ObtenerPerfiles(lblNombreDoc.getContext(), idVisor)) {
                if (Objects.equals(prf.Id, idPerfil)) {
                    perfil = prf;
                }
            }

            Integer firmas = 0, obligatorias = 0;
            if (perfil.PatronFirmado != null && perfil.PatronFirmado.Firmas != null) {
                firmas = viewModel.firmasAplicadas(lblNombreDoc.getContext(), idVisor, perfil);
                obligatorias = perfil.PatronFirmado.Firmas.size();
            }
            // Shown as applied over required. For example, 1 applied out of a 3-signature pattern
            // gives "1/3".
            lblSigs.setText(firmas + "/" + obligatorias);

            lblId.setText("ID: " + viewModel.Id);
            lblFecha.setText(viewModel.FMod);
            // Both branches set the visibility because holders are recycled and would otherwise
            // keep the previous document's marker.
            if (viewModel.pendienteDeSubir(lblNombreDoc.getContext(), idVisor, idPerfil)) {
                iconPendiente.setVisibility(View.VISIBLE);
            } else
                iconPendiente.setVisibility(View.GONE);

            // Read from storage on every bind. When nothing is stored, the no_doc drawable
            // replaces any image left from a recycled row.
            Bitmap imgPrev = SignatureStorage.ObtenerVistaPreviaDocumento(lblNombreDoc.getContext(), idVisor, idPerfil, viewModel.Id);
            if (imgPrev != null) {
                imgPreview.setImageBitmap(imgPrev);
            } else {
                imgPreview.setImageResource(R.drawable.no_doc);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.doc_list_adapter;
    }
}
