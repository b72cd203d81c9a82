/*
 * Builds a tree of file entries in which each node knows its parent, its children and its depth
 * below the root, which is 0. Nodes are only created through addChild, which links the parent and
 * sets the depth one greater. The search methods walk a subtree depth-first to collect the nodes
 * at one depth and pick one by name. A loaded flag records whether a node's children have been
 * filled in.
 */
package com.zensarix.manager.util;

import com.zensarix.manager.abstraction.FileListInfo;

import java.util.LinkedList;
import java.util.List;

public class TreeNode {
	private FileListInfo data;
	private TreeNode parent;
	private List<TreeNode> child;
	private int height = 0;
	/**
	 * Starts false; the archive listing code sets it true once a level has been read into this
	 * node.
	 */
	private Boolean isLoaded=false;

	
	public TreeNode(FileListInfo data) {
		this.data = data;
		this.child = new LinkedList<TreeNode>();
	}

	public TreeNode addChild(FileListInfo data) {
		TreeNode child = new TreeNode(data);
		child.parent = this;
		child.height = this.height+1;
		this.child.add(child);
		return child;
	}
	
	public FileListInfo getData(){
		return data;
	}
	
	public TreeNode getParent(){
		return parent;
	}
	
	public List<TreeNode> getChildList() {
		return child;
	}
	
	public int getHeight(){
		return height;
	}
	
	public Boolean isLoaded(){
		return isLoaded;
	}
	
	public void setLoaded(Boolean isLoaded){
		this.isLoaded = isLoaded;
	}
	
	/**
	 * Uses only its arguments, not this node. It collects descendants of data, never data itself,
	 * in depth-first order; a branch is entered only while its depth is at most height. Example:
	 * root(0) with children a(1) and b(1), where a has child c(2); asking for height 2 yields [c].
	 */
	public List<TreeNode> getChildFromHeight(TreeNode data,int height){
		List<TreeNode> childList = new LinkedList<TreeNode>();
		  if(data != null&&data.height <= height) {
		    for(int i=0;i< data.getChildList().size();i++){
		    	if(data.getChildList().get(i).getHeight()==height){
		    		childList.add(data.getChildList().get(i));
		    	}
		    	if (data.getChildList().get(i).getChildList().size()>0) {
		    		childList.addAll(getChildFromHeight(data.getChildList().get(i),height));
		    	}

		    }
		  }
		  return childList;		
	}
	
	/**
	 * Matches names ignoring case and returns the first hit in depth-first order, or null when
	 * none matches. Example: with the tree above, ("C", 2) returns c.
	 */
	public TreeNode getNodeFromFileName(TreeNode root,String path,int height){
		List<TreeNode> node = getChildFromHeight(root,height);
		if (node!=null) {
			for(int i=0;i<node.size();i++){
				if(node.get(i).getData().getName().toLowerCase().equals(path.toLowerCase())){
					return node.get(i);
				}
			}
		}
		return null;
	}
}
