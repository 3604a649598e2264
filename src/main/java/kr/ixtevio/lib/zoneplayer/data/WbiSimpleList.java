/*
 * List of Wbi entries whose add rejects duplicates and whose indexOf finds an entry by its path
 * field.
 */
package kr.ixtevio.lib.zoneplayer.data;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * wbi 목록 객체
 */
public class WbiSimpleList implements BaseInterface {
    private ArrayList<Wbi> wbiArrayList = new ArrayList<>();

    public ArrayList<Wbi> getArrayList() {
        return this.wbiArrayList;
    }

    public void setArrayList(ArrayList<Wbi> wbiArray) {
        // Swaps in the given list by reference, so later outside changes to it show here and any
        // duplicates it holds are kept.
        this.wbiArrayList = wbiArray;
    }

    public boolean add(Wbi wbi) {
        if (wbiArrayList.contains(wbi)) return false;
        else {
            wbiArrayList.add(wbi);
            return true;
        }
    }

    public boolean remove(Wbi wbi) {
        return wbiArrayList.remove(wbi);
    }

    public Wbi get(int index) {
        return wbiArrayList.get(index);
    }

    public Iterator<Wbi> iterator() {
        return wbiArrayList.iterator();
    }

    public Wbi[] toArray() {
        return wbiArrayList.toArray(new Wbi[0]);
    }

    public int size() {
        return wbiArrayList.size();
    }

    public int indexOf(String filePath) {
        // Linear scan that returns the first index whose path equals filePath, or -1. Entries with
        // a null path are skipped, and a null filePath never matches.
        for (int i = 0; i < wbiArrayList.size(); i++) {
            if (wbiArrayList.get(i).path != null && wbiArrayList.get(i).path.equals(filePath)) return i;
        }
        return -1;
    }

    public void clear() {
        wbiArrayList.clear();
    }

}
