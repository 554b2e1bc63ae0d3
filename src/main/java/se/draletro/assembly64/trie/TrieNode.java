/*
 * Stores payloads keyed by slash-separated paths in a compressed trie. Each node holds a run of
 * characters (value), the full key of the entry it ends (path) and a fixed-size child array
 * indexed by TrieUtils.getPosition of each child's first character. addNode and setNode insert
 * through addChildPath, which rebuilds the whole tree when called on the root and otherwise splits
 * nodes at the first differing character. Exact lookups walk value runs through the two-argument
 * getNodeInternal, while getNodes runs a recursive matcher that supports '*' and the internal '_'
 * marker. deleteNode rebuilds the tree from the remaining payloads and copies the result into this
 * root, so outside references stay valid.
 */
package se.draletro.assembly64.trie;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Trie implementation for retrieval and search of entries.
 * Contains one method to get nodes by search, supporting wildcards.
 */
public class TrieNode<T> {

	// cannot be final since root and nodes are manipulated
	private volatile TrieNode<T>[] children;
	/**
	 * Character run this node adds below its parent; null only on a root before its first insert,
	 * which both lookups treat as no match.
	 */
	private volatile char[] value; // visual trie value node
	/**
	 * Set to an empty array on nodes that addChildPath turns into branch points after a split; the
	 * constructor also accepts null for a prefix-only root.
	 */
	private volatile char[] path; // absolute path
	private volatile T payload;
	/**
	 * True on the node made by the public constructor and on the temporary roots built in
	 * addChildPath; addChildPath takes its rebuild branch when this is set.
	 */
	private boolean root;

	/**
	 * One-character search '_' that makes the matcher collect every childless node below the
	 * current one; used when a '*' must match the rest of a segment.
	 */
	private static final char[] nextSlashPattern = new char[1];
	static {
		nextSlashPattern[0] = '_';
	}

	/**
	 * A new root has a null value until the first addNode stores the whole key in it.
	 */
	public TrieNode() {
		clearChildren();
		root = true;
	}

	@SuppressWarnings("unchecked")
	private void clearChildren() {
		// TrieUtils.getPosition must map every key character into this length, since child slots
		// are indexed directly.
		this.children = new TrieNode[TrieUtils.CHILDREN_ARRAY_LENGTH];
	}

	/**
	 * Non-root node: value is the run below its parent and path is the full key it ends, which may
	 * be null for a branch created from a shared prefix.
	 */
	private TrieNode(char[] value, char path[]) {
		clearChildren();
		this.value = value;
		this.path = path;
	}

	private boolean isRoot() {
		return root;
	}

	/**
	 * Add element to this tree, overwriting the payload of an existing node
	 */
	public void addNode(String path, T load) {
		// The cleaned key is looked up exactly first; a hit only replaces the payload and leaves
		// the structure as it is.
		TrieNode<T> nodeInternal = getNodeInternal(TrieUtils.removeInvalidChars(path), false);
		if(nodeInternal != null) {
			nodeInternal.payload = load;
		} else {
			// not found
			addChildPath(TrieUtils.removeInvalidChars(path), TrieUtils.removeInvalidChars(path), load);
		}
	}

	
	/**
	 * Exact nodes only
	 */
	public boolean nodeExists(String path) {
		// Goes through getNode, which returns the payload, so a node that exists but has a null
		// payload counts as absent.
		return getNode(path) != null;
	}

	/**
	 * Handles path containing wildcards
	 * Note: Slower than {@link #nodeExists(String)} , and searching for:
	 * <ul><li>*</li>
	 * <li>MOM*</li>
	 * <li>MO*</li>
	 * <li>M*</li>
	 * <li>/* </li>
	 * </ul>
	 *  will be specially expensive.
	 */
	public boolean pathExists(String path) {
		// First tries the path as an exact key, then turns it into a wildcard search so that any
		// entry below it counts.
		String validTriePath2 = TrieUtils.getValidTriePath(path);
		boolean nodeExists = nodeExists(validTriePath2);
		if(nodeExists) {
			return true;
		} else {
			if(StringUtils.endsWith(path, "/")) {
				return getNodes(path+"*").size() > 0;
			} else if (!StringUtils.endsWith(path, "*")) {
				return getNodes(path + "/*").size() > 0;
			} else {
				return getNodes(path).size() > 0;
			}
		}
	}

	/**
	 * Like addNode, but a path containing '*' is first resolved by getTrieNode, so the payload of
	 * the node reached by the wildcard walk is replaced.
	 */
	public void setNode(String path, T value) {
		TrieNode<T> trieNode = getTrieNode(path);
		if(trieNode == null) {
			addNode(path, value);
		} else {
			trieNode.payload = value;
		}
	}

	/**
	 * Cleans the pattern with the flag set, unlike exact lookups, then lets the recursive matcher
	 * fill the list depth-first in child-array order.
	 */
	public List<TrieNode<T>> getNodes(String path) {
		List<TrieNode<T>> nodes = new ArrayList<TrieNode<T>>();
		getNodeInternal(TrieUtils.removeInvalidChars(path, true), nodes, false, false);
		return nodes;
	}
	
	public String getPath() {
		// Branch nodes whose path was emptied, and nodes created without a path, give "".
		if(path == null || path.length == 0) {
			return "";
		}
		return String.valueOf(Arrays.copyOfRange(path, 1, path.length)); // strip first char since internal trie
	}
	
	/**
	 * Compares searchPath with this node's value run, adds matching nodes to the list, and
	 * recurses into children with the unmatched rest of searchPath. startAtClosestSlash starts the
	 * comparison just past the first slash in value. The last flag makes a node whose value has no
	 * slash pass the same search to its children, so a '*' can span several nodes until a segment
	 * ends.
	 */
	private void getNodeInternal(char[] searchPath, List<TrieNode<T>> nodes, boolean startAtClosestSlash, boolean wildcardSearchAndSlashnotfoundyet) {
		if(value==null) {
			return ;
		}
		// While inside the segment opened by a '*', a node without '/' cannot end that segment, so
		// its children get the same search; this node is still compared below.
		if(wildcardSearchAndSlashnotfoundyet) {
			boolean found = false;
			for(int i = 0;i<value.length;i++) {
				if(value[i]=='/') {found = true;}
			}
			if(!found) {
				List<TrieNode<T>> notNullChildren = getNotNullChildren(this);
				for(TrieNode<T> t : notNullChildren) {
					t.getNodeInternal(searchPath,nodes,startAtClosestSlash,wildcardSearchAndSlashnotfoundyet);
				}
			}
		}
		// Comparison runs over the shorter array; when the lengths are equal, value counts as
		// shortest and searchPath as longest.
		char[] shortest = searchPath.length >= value.length ? value : searchPath;
		char[] longest = value.length <= searchPath.length ? searchPath : value;
		boolean isShortestValue = shortest==value;

		// searching for all
		if(searchPath.length == 0) {
			// doesnt need to match anything, add path to matching nodes
			nodes.add(this);
			return ;
		}

		// return all children when the next-slash pattern is searched
		if(searchPath[0] == '_') {
			List<TrieNode<T>> subChildren = getNotNullChildren(this);
			if(subChildren.size()==0) {
				nodes.add(this);
				return;
			}
			for(TrieNode<T> child : subChildren) {
				child.getNodeInternal(nextSlashPattern,nodes,false,false);
			}
		}

		boolean found = true;
		int offsetShortest = 0;
		int offsetLongest = 0;
		// matches rest-of-value
		if(startAtClosestSlash) {
			// The offset is placed on whichever array value turned out to be, just past the slash
			// that findNextSlash reports.
			int slash = TrieUtils.findNextSlash(value, 0);
			if(slash != -1) {
				if(isShortestValue) {
					offsetShortest = slash+1;
				} else {
					offsetLongest = slash+1;
				}
			}
		}

		// A lone '/' on the longer side ends the search here without adding anything.
		if(longest.length == 1 && longest[0] == '/') {
			return;
		}
		int j;
		for(j = 0;j<shortest.length;j++) {
			boolean skipMatch = false;
			// Running past the end of either array ends the loop, counting what was compared as a
			// match.
			if(j+offsetLongest>=longest.length || j+offsetShortest>= shortest.length) {
				found = true;
				break;
			}
			// A '*' on either side switches to wildcard handling instead of a character
			// comparison.
			if(shortest[j+offsetShortest] == '*' || longest[j+offsetLongest] == '*') {

				// match on wildcard
				List<TrieNode<T>> subChildren = getNotNullChildren(this);
				if(subChildren.size() == 0) {
					// no children, match all path on this no matter what
					if(!isRoot()) {
						matchNoChildrenPath(searchPath, nodes, shortest, longest, offsetShortest, offsetLongest);
					}  else {
						matchNoChildrenPath(searchPath, nodes, shortest, longest, 2, 2);
					}
					return;
				}
				// detect wildcard matching all until slash.
				if(j==searchPath.length-2 && searchPath[searchPath.length-1] =='/') {
					for(TrieNode<T> child : subChildren) {
						child.getNodeInternal(nextSlashPattern,nodes,false,false);
					}
					return;
				}

				// Offsets are tracked per shortest and longest, so they are mapped back to value
				// and searchPath before the slash searches.
				int valueOffset = isShortestValue ? offsetShortest : offsetLongest;
				int searchPathOffset = !isShortestValue ? offsetShortest : offsetLongest;
				// match at next slash after star, and decide where to continue in tree
				int pos = TrieUtils.findNextSlash(searchPath, j+searchPathOffset);
				int pos2 = TrieUtils.findNextSlash(value, j+valueOffset);
				
				// If value has no slash after the star, or only a final one, the star consumes the
				// rest of this node and the search continues in the children.
				if(pos2>=value.length-1 || pos2 == -1) {
					// need to find substring until slash in searchPath
					if(pos2 == -1) {
						int k;
						// With no slash left in searchPath either, children get everything after j
						// with both segment flags set; otherwise they get everything after that
						// slash.
						if(pos==-1) {
							k = j;
						} else {
							k = pos;
						}
						for(TrieNode<T> item : subChildren) {
							item.getNodeInternal(Arrays.copyOfRange(searchPath, k+1, searchPath.length),nodes, true,true);
						}
					} else {
						// get everything until pos and all children
						for(TrieNode<T> item : subChildren) {
							// The star ended at value's trailing slash, so the children resume
							// after the slash found in searchPath.
							item.getNodeInternal(Arrays.copyOfRange(searchPath, pos+1, searchPath.length),nodes, false, false);
						}
					}
					return;
				}
				// Example: with the star at j=2, value longer, its slash at 5 and searchPath's at
				// 7, offsetLongest becomes 3 and offsetShortest becomes 5, so the next step
				// compares positions 6 and 8, just after both slashes.
				if(value==longest) {
					offsetLongest = pos2-j;
					offsetShortest = pos-j;
				} else {
					offsetShortest = pos2-j;
					offsetLongest = pos-j;
				}

				skipMatch = true;

			}
			found = true;
			if(skipMatch || shortest[j+offsetShortest] == longest[j+offsetLongest]) {
				if(j+offsetLongest>=longest.length || j+offsetShortest>= shortest.length) {
					found = true;
					break;
				}
				continue;
			} else {
				// mismatch
				found = false;
				break;
			}
		}
		if(found) {
			// A trailing '/' on the shorter array is ignored when checking that both arrays were
			// fully used.
			int sholen = shortest.length;
			if(shortest[shortest.length-1]=='/') {
				sholen--;
			}
			if(sholen == j+offsetShortest && longest.length == j+offsetLongest) {
				// full match
				nodes.add(this);
				return;
			}
			// If only a prefix matched, a leaf falls back to matchNoChildrenPath; otherwise each
			// child gets searchPath without the part consumed here.
			List<TrieNode<T>> subChildren = getNotNullChildren(this);
			if(subChildren.size() == 0) {
				// no children, match all path on this no matter what
				matchNoChildrenPath(searchPath, nodes, shortest, longest, offsetShortest, offsetLongest);
				return;
			}

			for(TrieNode<T> child : subChildren) {
				// This is a reference comparison that decides which offset applies to searchPath.
				if(searchPath == shortest) {
					child.getNodeInternal(Arrays.copyOfRange(searchPath,offsetShortest+j,searchPath.length),nodes,false,false);
				} else {
					child.getNodeInternal(Arrays.copyOfRange(searchPath,offsetLongest+j,searchPath.length),nodes,false,false);
				}
			}
		}

	}

	/**
	 * Finishes matching on a leaf. It walks shortest from shortestOffset against longest, reading
	 * '*' from searchPath at the same index. A '*' moves valueOffset to the next slash in longest,
	 * or accepts at once if none remains. ctr2 counts the characters matched since the last jump.
	 */
	private void matchNoChildrenPath(char[] searchPath, List<TrieNode<T>> nodes, char[] shortest,
			char[] longest, int shortestOffset, int longestOffset) {

		int valueOffset = longestOffset;
		int ctr2 = 0;
		for(int i = shortestOffset;i<shortest.length;i++) {
			if(searchPath[i] == '*') {
				int slashPos = TrieUtils.findNextSlash(longest, valueOffset+1);
				ctr2 = 0;
				if(slashPos == -1) {
					nodes.add(this);
					return;
				} else {
					i++;
					valueOffset = slashPos;
				}
			}
			if(i != shortest.length) {
				// A '/' in the last position of shortest is not compared, so the node is added.
				if(shortest[i] != '/' || i != shortest.length -1) {
					if(ctr2+valueOffset < longest.length && shortest[i] == longest[ctr2+valueOffset]) {
						int lonlen = longest.length;
						if(longest[longest.length-1] == '/') {
							lonlen--;
						}
						// Reaching the last character of shortest while longest still has more
						// than a trailing slash left means no match.
						if(i == shortest.length - 1 && lonlen > ctr2+valueOffset+1) {
							return;
						}
						ctr2++;
						continue;
					} else {
						return;
					}
				}
			}
			nodes.add(this);
			return;
		}
		// Reached when shortestOffset already lies at or past the end of shortest.
		nodes.add(this);
	}

	/**
	 * Get child of this node, only for exact matching
	 */
	public T getNode(String path) {
		TrieNode<T> trieNode = getTrieNode(path);
		if(trieNode!=null) {
			return trieNode.payload;
		}
		return null;
	}

	private TrieNode<T> getNode(String path, boolean exactMatch) {
		return getTrieNode(path, exactMatch);
	}
	
	public TrieNode<T> getTrieNode(String path) {
		// The flag is true when the path holds '*'; the exact walker reads it only in its
		// empty-node check.
		return getNode(path, path.indexOf('*')!=-1);
	}

	public TrieNode<T> getTrieNode(String path, boolean exactMatch) {
		TrieNode<T> nodeInternal = getNodeInternal(TrieUtils.removeInvalidChars(path), exactMatch);
		if(nodeInternal!=null) {
			return nodeInternal;
		}
		return null;
	}
	

	
	/**
	 * Removes the node that getTrieNode resolves, together with everything below it; an unknown
	 * path does nothing.
	 */
	public void deleteNode(String path) {
		TrieNode<T> trieNode = getTrieNode(path);
		if(trieNode!=null) {
			deleteNode(trieNode );
		}
		
	}
	/**
	 * Delete a node and all children
	 * @param trieNode
	 */
	public void deleteNode(TrieNode<T> trieNode) {
		// Rebuilds the whole tree from the payload-bearing nodes that remain, matching deleted
		// nodes by path content. This node and its descendants are collected, so call it on the
		// root.
		List<TrieNode<T>> tobeDeleted = new ArrayList<>();
		trieNode.getChildren(tobeDeleted);
		tobeDeleted.add(trieNode);
		
		List<TrieNode<T>> all = new ArrayList<>();
		all.add(this);
		getChildren(all );
		
		List<TrieNode<T>> remains = new ArrayList<>();
		for(TrieNode<T> note : all) {
			boolean found = false;
			for(TrieNode<T> deletee : tobeDeleted) {
				// Nodes are matched by path content rather than by identity.
				if(Arrays.equals(deletee.path, note.path)) {
					found = true;
					break;
				}
			}
			if(!found) {
				remains.add(note);
			}
		}
		
		// build new tree
		TrieNode<T> newTrie = new TrieNode<>();
		for(TrieNode<T> item : remains) {
			// Only nodes with a payload are re-inserted, through addNode, using the key that
			// getPath returns.
			if(item.payload != null) {
				newTrie.addNode(item.getPath(), item.getPayload());
			}
		}

		// copy into this instance, since other references point to this root
		this.value = newTrie.value;
		this.path = newTrie.path;
		this.children = newTrie.children;
		this.payload = newTrie.payload;
		this.root = newTrie.root;
	}


	/**
	 * Compares path with this node's value run character by character, then descends into the
	 * child indexed by the first character after the run. A '*' returns this node when it is the
	 * last character; otherwise the walk jumps to the child for the character after it, and
	 * IllegalStateException is thrown when that child is missing.
	 */
	private TrieNode<T> getNodeInternal(char[] path, boolean containsWildcardInPath) {
		if(value == null && !containsWildcardInPath) {
			return null;
		}

		for(int i = 0;i<value.length;i++) {
			if(path[i] == '*') {
				if(i == path.length-1) {
					return this;
				}

				// get right child
				int position = TrieUtils.getPosition(path[i+1]);
				// find matching child
				TrieNode<T> trieNode = null;
				if(children[position] != null) {
					trieNode = children[position].getNodeInternal(Arrays.copyOfRange(path, i+1, path.length), containsWildcardInPath);
				} else {
					throw new IllegalStateException("Unknown path ["+String.valueOf(path)+"]");
				}
				return trieNode;
			}
			if(path[i] != value[i]) {
				return  null;
			}
			// A path that ends partway through value matches no node.
			if(((path.length-1)-i)== 0){
				// found
				return i == value.length-1 ? this : null;
			}
		}
		// The path equals this value exactly.
		if(path.length == value.length) {
			return this;
		}

		// Example: value "ab" and path "abcd" send "cd" to the child in the slot for 'c'.
		int position = TrieUtils.getPosition(path[value.length]);

		if(children[position] == null) {
			return null;
		}
		return children[position].getNodeInternal(Arrays.copyOfRange(path, value.length, path.length), containsWildcardInPath);
	}

	/**
	 * Direct children in child-array order, with empty slots skipped.
	 */
	public List<TrieNode<T>> getImmediateChildren() {
		return Arrays.stream(children).filter(item -> item!=null).collect(Collectors.toList());
	}


	/**
	 * Appends all direct children to ch, then each child's descendants recursively, and returns
	 * only the direct children that hold a payload.
	 */
	private List<TrieNode<T>> getChildren(List<TrieNode<T>> ch) {
		List<TrieNode<T>> collectedChildren;
		collectedChildren = Arrays.stream(children).filter(item -> item!=null).collect(Collectors.toList());
		if(collectedChildren != null) {
			ch.addAll(collectedChildren);
			collectedChildren.stream().forEach(item -> item.getChildren(ch));
		}
		return collectedChildren.stream().filter(item -> item.payload !=null).collect(Collectors.toList());
	}

	public String getValue() {
		return String.valueOf(value);
	}

	private char[] getAbsolutePath() {
		return this.path;
	}
	
	/**
	 * Inserts a key. On the root, it gathers the current root, the new node and every descendant,
	 * keeps those with a non-empty path, sorts them by path length and rebuilds. The prefix shared
	 * by all paths becomes the new root, and each key is hung below it through recursive calls. On
	 * other nodes it compares childPath with value, then either splits this node at the first
	 * difference or passes the remainder to the child chosen by its first character.
	 */
	private void addChildPath(char[] childPath, char[] absPath, T load) {
		if(isRoot()) {
			// On the first insert, the root holds the whole key itself.
			if(value == null) {
				value = childPath;
				path = absPath;
				payload = load;
			} else {
				List<TrieNode<T>> tmpCurr = new ArrayList<>();
				// add current trie
				TrieNode<T> root = new TrieNode<>(value,value); // note, the value is used as absolute path here
				root.root = true;
				root.payload = payload;
				tmpCurr.add(root);
				// add child trie
				TrieNode<T> insertingTrie = new TrieNode<>(childPath, absPath);
				insertingTrie.payload = load;
				tmpCurr.add(insertingTrie);
				// add children to list
				getChildren(tmpCurr);
				// remove nodes without an absolute path
				tmpCurr = tmpCurr.stream().filter(item -> item.path!=null && item.path.length>0).collect(Collectors.toList());
				// Orders by path length only; List.sort is stable, so equal lengths keep their
				// list order.
				Comparator<TrieNode<T>> c = (a,b) -> {
					if(a.getAbsolutePath().length == b.getAbsolutePath().length) {
						return 0;
					} else {
						return a.getAbsolutePath().length < b.getAbsolutePath().length ? -1 : 1;
					}
				};
				tmpCurr.sort(c);
				List<TrieNode<T>> tmp = new ArrayList<>();
				// Copies only the key data into fresh nodes with empty child arrays, so no old
				// child links carry over.
				for(TrieNode<T> item : tmpCurr) {
					TrieNode<T> newTrie = new TrieNode<>();
					newTrie.root = item.root;
					newTrie.path = item.path;
					newTrie.value = item.value;
					newTrie.payload = item.payload;
					tmp.add(newTrie);
				}
				tmp.sort(c);

				// find common root
				int charPos = 0;
				char currChar = tmp.get(0).getAbsolutePath()[charPos];
				boolean mismatch = false;
				boolean lengthMismatch = false;
				while(true) {
					for(int i = 0;i<tmp.size();i++) {
						if(tmp.get(i).getAbsolutePath()[charPos] != currChar) {
							mismatch = true;
							break;
						}
					}
					if(mismatch) {
						break;
					}
					if(charPos == tmp.get(0).getAbsolutePath().length-1) {
						// check length
						int len = tmp.get(0).getAbsolutePath().length;
						for(int j = 1;j<tmp.size();j++) {
							if(len != tmp.get(j).getAbsolutePath().length) {
								lengthMismatch = true;
								break;
							}
						}
						if(lengthMismatch) {
							break;
						}
					}
					if((charPos+1)>=tmp.get(0).getAbsolutePath().length) {
						break;
					}
					charPos++;
					currChar = tmp.get(0).getAbsolutePath()[charPos];
				}
				if(lengthMismatch) {
					// Example: "/a" and "/ab" stop with charPos 1, so "/ab" gets a child "b" in
					// the slot for 'b' and the root value becomes "/a" with its payload.
					int startpos = charPos+1;
					for(int i = 0;i<tmp.size();i++) {
						TrieNode<T> current = tmp.get(i);
						if(current.getAbsolutePath().length>startpos) {
							int pos = TrieUtils.getPosition(current.getAbsolutePath()[startpos]);
							if(root.children[pos] == null) {
								TrieNode<T> child = new TrieNode<>(Arrays.copyOfRange(current.getAbsolutePath(), startpos, current.getAbsolutePath().length), current.getAbsolutePath());
								child.payload = current.payload;
								root.children[pos] = child;
								// add rest to child
								child.addChildPath(Arrays.copyOfRange(current.getAbsolutePath(), startpos, current.getAbsolutePath().length), current.getAbsolutePath(), current.payload);
							} else {
								root.children[pos].addChildPath(Arrays.copyOfRange(current.getAbsolutePath(), startpos, current.getAbsolutePath().length), current.getAbsolutePath(), current.payload);
								if(root.children[pos].payload == null) {
									// A child left without a payload gets an empty path, which
									// marks it as a branch point.
									root.children[pos].path = new char[0];
								}
							}
						} else {
							root.value = current.getAbsolutePath();
							root.payload = current.payload;
							root.root = true;
						}
					}
				} else {
					if(mismatch) {
						// Example: "/ab" and "/c" differ at charPos 1, so the new root holds "/"
						// with children "ab" and "c".
						root = new TrieNode<>(Arrays.copyOfRange(tmp.get(0).getAbsolutePath(), 0, charPos), null);
						root.root = true;
						for(int i = 0;i<tmp.size();i++) {
							TrieNode<T> curr = tmp.get(i);

							int pos = TrieUtils.getPosition(curr.getAbsolutePath()[charPos]);
							// fill-in remain
							if(root.children[pos] == null) {
								TrieNode<T> t = new TrieNode<>(Arrays.copyOfRange(curr.getAbsolutePath(), charPos, curr.getAbsolutePath().length), curr.getAbsolutePath());
								t.payload = curr.payload;
								root.children[pos] = t;
							} else {
								root.children[pos].addChildPath(Arrays.copyOfRange(curr.getAbsolutePath(), charPos, curr.getAbsolutePath().length), curr.getAbsolutePath(), curr.payload);
								if(root.children[pos].payload == null) {
									root.children[pos].path = new char[0];
								}
							}
						}
					}
				}
				// The rebuilt root is copied into this instance so that references to the root
				// stay valid.
				value = root.value;
				path = root.path;
				this.children = root.children;
				payload = root.payload;
				this.root = root.root;
			}
			return ;
		}
		boolean mismatch = false;
		int i;
		// Finds the first index where value and childPath differ.
		for(i = 0;i<value.length;i++) {
			if(value[i] != childPath[i]) {
				mismatch = true;
				break;
			}
		}
		// same length as this value, or a mismatch within it
		if(value.length == childPath.length || mismatch) {

			if(mismatch) {

				if(value.length < childPath.length) {
					int mismatchLocation = TrieUtils.findMismatchPosition(value, childPath);
					// When TrieUtils reports the difference at position 0, the remainder from i is
					// filed under the child slot of value's first character.
					if(mismatchLocation == 0) {
						// expand child if around
						int p = TrieUtils.getPosition(value[0]);
						if(this.children[p] == null) {
							// add new child
							TrieNode<T> childTrie = new TrieNode<>(Arrays.copyOfRange(childPath, i, childPath.length), absPath);
							childTrie.payload = load;
							this.children[p] = childTrie;
						} else {
							this.children[p].addChildPath(Arrays.copyOfRange(childPath, i, childPath.length), absPath, load);
							path = new char[0];
						}
					} else {
						// A node with an empty path is a pure branch. It is cut to the shared
						// prefix, its old children are re-inserted under the slot of the old
						// value's next character with that remainder prepended, and the new key
						// gets its own slot.
						if(path.length == 0) {
							char[] oldVal = value;
							value = Arrays.copyOfRange(value, 0, mismatchLocation);
							List<TrieNode<T>> filteredChildren = Arrays.stream(children).filter(item -> item != null).collect(Collectors.toList());
							clearChildren();
							char[] prefix = Arrays.copyOfRange(oldVal, mismatchLocation, oldVal.length);
							for(TrieNode<T> entry : filteredChildren) {
								int p = TrieUtils.getPosition(oldVal[mismatchLocation]);
								char[] newNodeVal = ArrayUtils.addAll(prefix, entry.value);
								if(this.children[p] == null) {
									TrieNode<T> childTrie = new TrieNode<>(newNodeVal, entry.getAbsolutePath());
									childTrie.payload = entry.payload;
									this.children[p] = childTrie;
								} else {
									this.children[p].addChildPath(newNodeVal, entry.getAbsolutePath(), entry.payload);
									path = new char[0];
								}

							}
							int p = TrieUtils.getPosition(childPath[mismatchLocation]);
							char[] insertValue = Arrays.copyOfRange(childPath, mismatchLocation, childPath.length);
							TrieNode<T> childTrie = new TrieNode<>(insertValue, absPath);
							childTrie.payload = load;
							this.children[p] = childTrie;
						} else {
							// A node that stores a key is split: it keeps the shared prefix and
							// loses its payload. Example: with the mismatch at 2, value "abc" and
							// childPath "abx" leave this node as "ab", with a child "c" carrying
							// the old payload and a child "x" carrying the new one.
							char[]	newNodeVal = Arrays.copyOfRange(value, 0, mismatchLocation);

							char[] insertingNodeVal = Arrays.copyOfRange(value, mismatchLocation, value.length);
							char[] insertingNodeVal2 = Arrays.copyOfRange(childPath, mismatchLocation, childPath.length);
							TrieNode<T> childTrie = new TrieNode<>(insertingNodeVal, path);
							childTrie.payload = payload;
							TrieNode<T> childTrie2 = new TrieNode<>(insertingNodeVal2, absPath);
							childTrie2.payload = load;

							path = new char[0];
							value = newNodeVal;
							payload = null;
							this.children[TrieUtils.getPosition(insertingNodeVal[0])] = childTrie;
							this.children[TrieUtils.getPosition(insertingNodeVal2[0])] = childTrie2;

						}
					}
				} else {
					// insert mismatching at and below this path as its own
					int pos = TrieUtils.getPosition(value[i]);
					// Here childPath is no longer than value, so the suffixes of both from i
					// become children.
					char[] suffix = Arrays.copyOfRange(value, i, value.length);
					if(this.children[pos] == null) {
						TrieNode<T> newNode = new TrieNode<>(suffix, path);
						newNode.payload = payload;
						this.children[pos] = newNode;
					} else {
						this.children[pos].addChildPath(suffix,path,payload);
						path = new char[0];
					}

					// do same for child
					int pos1 = TrieUtils.getPosition(childPath[i]);
					char[] suffix1 = Arrays.copyOfRange(childPath, i, childPath.length);
					if(this.children[pos1] == null) {
						TrieNode<T> newNode = new TrieNode<>(suffix1, absPath);
						newNode.payload = load;
						this.children[pos1] = newNode;
					} else {
						this.children[pos1].addChildPath(suffix1,absPath,load);
					}
				}
				// Every mismatch case ends with this node trimmed to its first i characters and
				// holding no payload of its own.
				value = Arrays.copyOfRange(value, 0, i);
				payload = null;
			}
			// An equal key with no mismatch returns without changing the node.
			return ;
		}

		// fill in node  under this.
		int pos = TrieUtils.getPosition(childPath[i]);
		if(this.children[pos] == null) {
			TrieNode<T> childTrie = new TrieNode<>(Arrays.copyOfRange(childPath, i, childPath.length), absPath);
			childTrie.payload = load;
			this.children[pos] = childTrie;
		} else {
			this.children[pos].addChildPath(Arrays.copyOfRange(childPath, i, childPath.length), absPath, load);
			if(this.children[pos].payload == null) {
				this.children[pos].path = new char[0];
			}
		}
	}


	public T getPayload() {
		return payload;
	}

	/**
	 * Ignores its argument and lists this node's own non-null children in index order.
	 */
	private List<TrieNode<T>> getNotNullChildren(TrieNode n) {
		List<TrieNode<T>> tmp = new ArrayList<>();
		for(int i = 0; i < children.length;i++) {
			if(children[i]!=null) {
				tmp.add(children[i]);
			}
		}
		return tmp;
	}

	/**
	 * Writes one line per node: a row of dashes for depth (1 at the root, 3 more per level, so a
	 * child line starts "---- "), the value run, and the payload in parentheses when present.
	 */
	public void printTree(StringBuilder builder) {
		printTreeWithLevel(builder, 1);
	}

	private void printTreeWithLevel(StringBuilder builder, int level) {

		if(value == null) {
			return ;
		}
		for(int i = 0;i<level;i++) {
			builder.append('-');
		}
		builder.append(' ');
		builder.append(String.valueOf(value));
		if(payload !=null) {
			builder.append(" (");
			builder.append(payload.toString());
			builder.append(')');
		}
		builder.append('\n');
		level+=3;
		for(TrieNode<T> node : getNotNullChildren(this)) {
			node.printTreeWithLevel(builder, level);
		}
	}

}
