/*
 * A contact-tree node stored as a flat record. level sets the indent, and parentId refers to
 * another node's id. Only the expanded flag can change after construction.
 */
package cn.net.melrevik.portal.mobile.entity;

/**
 * 通讯录树形列表的节点
 */
public class Element {

	/** 节点内容 */
	private String content;
	/** 层级，顶层为0 */
	private int level;
	private int id;
	/** 父节点id，顶层为-1 */
	private int parentId;
	private boolean hasChildren;
	/**
	 * The only mutable field. The tree adapter chooses the open or closed arrow from it.
	 */
	private boolean isExpanded;

	public Element(String content, int level, int id, int parentId,
			boolean hasChildren, boolean isExpanded) {
		this.content = content;
		this.level = level;
		this.id = id;
		this.parentId = parentId;
		this.hasChildren = hasChildren;
		this.isExpanded = isExpanded;
	}

	public String getContent() {
		return content;
	}

	public int getLevel() {
		return level;
	}

	public int getId() {
		return id;
	}

	public int getParentId() {
		return parentId;
	}

	public boolean isHasChildren() {
		return hasChildren;
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}
}
