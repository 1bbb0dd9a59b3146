package com.tellalix.cardeasemobile;

import java.util.ArrayList;

/**
 * One BER-TLV element: a primitive with a value, or a template with child elements.
 */
class TlvNode {

	int tag;
	byte[] value;
	ArrayList<TlvNode> children = new ArrayList<TlvNode>();

	TlvNode(int tag) {
		this.tag = tag;
	}

	TlvNode(int tag, byte[] value) {
		this.tag = tag;
		this.value = value;
	}

	void addChild(TlvNode child) {
		children.add(child);
	}

	void addChild(int tag, byte[] value) {
		children.add(new TlvNode(tag, value));
	}
}
