/*
 * One chat turn: a role string plus an ordered list of content parts, passed in lists to Engine
 * methods.
 */
package ai.liquid.inference_engine;

import java.util.List;

public class Message {
	public String role;
	public List<MessageContents.Content> contents;
	
	public Message(String role, List<MessageContents.Content> contents) {
		this.role = role;
		this.contents = contents;
	}
	
	public @Override String toString() {
		return String.format("Message{role='%s', contents=%s}", this.role, this.contents);
	}
}
