/*
 * Lists the signatures of one document and marks each one by where it has been applied. bindData
 * calls SignatureFirma.aplicadaLocal first and aplicadaRemoto second, passing the viewer, profile
 * and document ids from the constructor and the signature's Identificador. The result picks a
 * gray, green or pink side line, an ok or next-page arrow, and dimmed or coloured text. The three
 * colours are read from resources once per holder and reused on every bind.
 */
package es.pelladex.signature.dfsignature.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.pelladex.signature.dfsignature.R;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureFirma;

import java.util.List;

public class SignatureListAdapter extends RecyclerView.Adapter {

    private final List<SignatureFirma> items;
    /**
     * These zeros hold only until the constructor assigns the ids passed to it.
     */
    private Integer idDocumento = 0;
    private Integer idVisor = 0;
    private Integer idPerfil = 0;

    public SignatureListAdapter(List<SignatureFirma> items, Integer idVisor, Integer idPerfil, Integer idDocumento) {
        this.items = items;
        this.idDocumento = idDocumento;
        this.idVisor = idVisor;
        this.idPerfil = idPerfil;
    }

    public SignatureFirma getItem(int position) {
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
        return new SignatureListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        SignatureListViewHolder signatureListViewHolder = (SignatureListViewHolder) holder;
        signatureListViewHolder.bindData(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class SignatureListViewHolder extends RecyclerView.ViewHolder {
        TextView lblNombre;
        TextView lblRazon;
        TextView lblFirmante;
        ImageView imgIndicator;
        ImageView imgArrow;
        int colorEnabledName, colorEnabledLI, colorDisabled;

        public SignatureListViewHolder(View itemView) {
            super(itemView);
            lblNombre = itemView.findViewById(R.id.lblNombre);
            lblRazon = itemView.findViewById(R.id.lblRazon);
            lblFirmante = itemView.findViewById(R.id.lblFirmante);
            imgIndicator = itemView.findViewById(R.id.imgSeparator);
            imgArrow = itemView.findViewById(R.id.imgArrow);

            // Read once in the holder constructor, so bindData only assigns stored ints.
            colorEnabledName = itemView.getResources().getColor(R.color.colorPrimaryDark);
            colorEnabledLI = itemView.getResources().getColor(R.color.signLI);
            colorDisabled = itemView.getResources().getColor(R.color.signLI_disabled);
        }

        public void bindData(final SignatureFirma viewModel) {
            this.lblNombre.setText(viewModel.Nombre);
            // Plain string concatenation, so a null reason or signer shows as the text "null".
            this.lblRazon.setText("Razon: " + viewModel.FirmRazon);
            this.lblFirmante.setText("Firmante: " + viewModel.FirmFirmante);

            // Local takes precedence: a signature applied both locally and remotely gets the gray
            // line. The remote check runs only when the local one returns false.
            if (SignatureFirma.aplicadaLocal(lblNombre.getContext(), idVisor, idPerfil, idDocumento, viewModel.Identificador)) {
                imgIndicator.setImageResource(R.drawable.vertical_line_gray);
                imgArrow.setImageResource(R.drawable.ok);
                lblNombre.setTextColor(colorDisabled);
                lblRazon.setTextColor(colorDisabled);
                lblFirmante.setTextColor(colorDisabled);
            } else if (SignatureFirma.aplicadaRemoto(lblNombre.getContext(), idVisor, idPerfil, idDocumento, viewModel.Identificador)) {
                imgIndicator.setImageResource(R.drawable.vertical_line_green);
                imgArrow.setImageResource(R.drawable.ok);
                lblNombre.setTextColor(colorDisabled);
                lblRazon.setTextColor(colorDisabled);
                lblFirmante.setTextColor(colorDisabled);
            } else {
                imgIndicator.setImageResource(R.drawable.vertical_line_pink);
                imgArrow.setImageResource(R.drawable.next_page_primary);
                lblNombre.setTextColor(colorEnabledName);
                lblRazon.setTextColor(colorEnabledLI);
                lblFirmante.setTextColor(colorEnabledLI);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position uses the same layout id, and onCreateViewHolder inflates it as its
        // viewType.
        return R.layout.signatures_list_adapter;
    }

}
