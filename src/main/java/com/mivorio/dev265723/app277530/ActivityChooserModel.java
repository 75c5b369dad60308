package com.mivorio.dev265723.app277530;

/**
 * The model of share targets that ResolveWeight and PackageScoreRanker belong to.
 */
final class ActivityChooserModel
{
}
