package com.tornerex.j_feedback;

/**
 * The remote settings the app reads through J_App.getFreeMusic().
 */
public class FreeMusic {
    private String promotionID;
    private int versionJMD;
    private boolean showUpdate;
    private int strategyAD;

    public String getPromotionID() {
        return promotionID;
    }

    public void setPromotionID(String promotionID) {
        this.promotionID = promotionID;
    }

    public int getVersionJMD() {
        return versionJMD;
    }

    public void setVersionJMD(int versionJMD) {
        this.versionJMD = versionJMD;
    }

    public boolean isShowUpdate() {
        return showUpdate;
    }

    public void setShowUpdate(boolean showUpdate) {
        this.showUpdate = showUpdate;
    }

    public int getStrategyAD() {
        return strategyAD;
    }

    public void setStrategyAD(int strategyAD) {
        this.strategyAD = strategyAD;
    }
}
