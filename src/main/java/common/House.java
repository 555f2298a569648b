/*
 * One house (faction) of the campaign, as the campaign data file lists it. Read and written by
 * XStream through MMNetXStream, where it appears as <faction>.
 */
package common;

/**
 * A house of the campaign: its id, which control standings and wire lines name it by, and its
 * name.
 */
public class House {

    int id;
    String name;
}
