package com.ibm.netcool.omnibus.repository.file;

import java.util.ArrayList;

/**
 * One rules file in a tree of its includes and lookups. The checksum starts empty and the child
 * list starts empty.
 */
public class Node {
	public RulesFile file;
    public String checksum;
    public ArrayList<Node> includesandlookups;
    public Node parent;		// the including file's node, null at the top

    public Node(RulesFile file) {
       this.file = file;
       includesandlookups = new ArrayList<Node>();
       checksum = "";
    }

}
