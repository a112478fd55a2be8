/*
 * Gallery element that keeps its photos in an array, null unless given. Both constructors set tipo
 * 3, so galleries built outside createArticle still carry that type.
 */
package com.tallevel.noticiasplay.objects;

/**
 * Fotogaleria (tipo 3).
 */
public class Galeria extends ArticuloBase {

    private Foto[] fotos;

    public Galeria() {
        setTipo(3);
    }

    public Galeria(Foto[] fotos) {
        this();
        this.fotos = fotos;
    }

    public Foto[] getFotos() { return fotos; }
    public void setFotos(Foto[] v) { fotos = v; }
}
