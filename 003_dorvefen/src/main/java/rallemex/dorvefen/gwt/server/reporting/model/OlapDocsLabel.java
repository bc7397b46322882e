/*
 * Label variant of the docs entity: uuid and caption are exposed again under label names, and a
 * discussions flag replaces the base class's always-false answer.
 */
package rallemex.dorvefen.gwt.server.reporting.model;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;

public class OlapDocsLabel extends OlapDocsEntity {

	public static final CdProperty LABEL_UUID = new CdReadWriteProperty(OlapDocsLabel.class, "labelUuid");
	public static final CdProperty LABEL_CAPTION = new CdReadWriteProperty(OlapDocsLabel.class, "labelCaption");

	private boolean discussions;

	@SuppressWarnings("UnusedDeclaration")
	protected OlapDocsLabel() {
	}

	public OlapDocsLabel(OlapDocsEntityRepositoryType repositoryType) {
		super(repositoryType);
	}

	@Override
	public boolean isLabel() {
		return true;
	}

	@Override
	public boolean isDoc() {
		return false;
	}

	public String getLabelUuid() {
		return getUuid();
	}

	public void setLabelUuid(String labelUuid) {
		setUuid(labelUuid);
	}

	public String getLabelCaption() {
		return getCaption();
	}

	public void setLabelCaption(String labelCaption) {
		setCaption(labelCaption);
	}

	/**
	 * Returns itself when already a ghost; otherwise a new label of the same repository type with
	 * uuid, caption and parent path copied, whose discussions flag stays false.
	 */
	@Override
	public OlapDocsLabel ghost() {
		if (isGhost()) {
			return this;
		}
		OlapDocsLabel ghost = new OlapDocsLabel(repositoryType);
		restoreGhost(ghost);
		return ghost;
	}

	/**
	 * Answers true for every label.
	 */
	public boolean isValidReportCollection() {
		return true;
	}

	@Override
	public boolean isDiscussions() {
		return discussions;
	}

	public void setDiscussions(boolean discussions) {
		this.discussions = discussions;
	}

}
