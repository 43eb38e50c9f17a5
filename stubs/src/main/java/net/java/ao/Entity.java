// Stand-in for the hosts' shared plug-in API: only the members this project calls.
package net.java.ao;

/** An entity row; setters change it in memory and save() stores it. */
public interface Entity {

    void save();
}
