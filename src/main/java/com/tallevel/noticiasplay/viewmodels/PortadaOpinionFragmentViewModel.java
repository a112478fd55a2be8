/*
 * Holds an opinion feed's URL and front id, fixed at construction, plus the header, article list
 * and timestamp that the fragment stores after loading, so they outlive a configuration change.
 * The Factory carries the two fixed values into the ViewModelProvider, which calls create only
 * when no instance exists yet for the owner.
 */
package com.tallevel.noticiasplay.viewmodels;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.tallevel.noticiasplay.objects.ArticuloBase;
import com.tallevel.noticiasplay.objects.Header;

import java.util.List;

/**
 * Keeps the opinion feed, its header and the time of the last download across configuration changes.
 */
public class PortadaOpinionFragmentViewModel extends ViewModel {
    private final String feedUrl;
    private final int idPortada;
    /**
     * Zero until setTimeStamp is called; header and listArticulos stay null until they are set.
     */
    private long timeStamp;
    private Header header;
    private List<ArticuloBase> listArticulos;

    public PortadaOpinionFragmentViewModel(String feedUrl, int idPortada) {
        this.feedUrl = feedUrl;
        this.idPortada = idPortada;
    }

    public String getFeedUrl() { return feedUrl; }
    public int getIdPortada() { return idPortada; }
    public long getTimeStamp() { return timeStamp; }
    public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }
    public Header getHeader() { return header; }
    public void setHeader(Header header) { this.header = header; }
    public List<ArticuloBase> getListArticulos() { return listArticulos; }
    public void setListArticulos(List<ArticuloBase> listArticulos) { this.listArticulos = listArticulos; }

    /**
     * Needed because the ViewModel has no no-argument constructor.
     */
    public static class Factory implements ViewModelProvider.Factory {
        private final String feedUrl;
        private final int idPortada;

        public Factory(String feedUrl, int idPortada) {
            this.feedUrl = feedUrl;
            this.idPortada = idPortada;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // The comparison is by identity of the Class object, so a subclass request is refused
            // with IllegalArgumentException.
            if (modelClass == PortadaOpinionFragmentViewModel.class)
                return (T) new PortadaOpinionFragmentViewModel(feedUrl, idPortada);
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
