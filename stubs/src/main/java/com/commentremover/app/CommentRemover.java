// Stand-in for the comment remover library (com.commentremover), which no registry serves; written
// from its callers. Holds which kinds of comments are removed.
package com.commentremover.app;

public class CommentRemover {
	private final boolean removeJava;
	private final boolean removeTodos;
	private final boolean removeSingleLines;
	private final boolean removeMultiLines;

	private CommentRemover(CommentRemoverBuilder builder) {
		this.removeJava = builder.removeJava;
		this.removeTodos = builder.removeTodos;
		this.removeSingleLines = builder.removeSingleLines;
		this.removeMultiLines = builder.removeMultiLines;
	}

	public boolean isRemoveJava() {
		return removeJava;
	}

	public boolean isRemoveTodos() {
		return removeTodos;
	}

	public boolean isRemoveSingleLines() {
		return removeSingleLines;
	}

	public boolean isRemoveMultiLines() {
		return removeMultiLines;
	}

	public static class CommentRemoverBuilder {
		private boolean removeJava;
		private boolean removeTodos;
		private boolean removeSingleLines;
		private boolean removeMultiLines;

		public CommentRemoverBuilder removeJava(boolean value) {
			this.removeJava = value;
			return this;
		}

		public CommentRemoverBuilder removeTodos(boolean value) {
			this.removeTodos = value;
			return this;
		}

		public CommentRemoverBuilder removeSingleLines(boolean value) {
			this.removeSingleLines = value;
			return this;
		}

		public CommentRemoverBuilder removeMultiLines(boolean value) {
			this.removeMultiLines = value;
			return this;
		}

		public CommentRemover build() {
			return new CommentRemover(this);
		}
	}
}
