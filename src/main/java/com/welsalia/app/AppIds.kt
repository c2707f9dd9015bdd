package com.welsalia.app

/**
 * The view ids the screens look up, under the names the code uses: each is the layouts' R.id of
 * the same name.
 */
object AppIds {
    object ViewIds {
        val actionView = R.id.actionView
        val backButton = R.id.backButton
        val bottomPanel = R.id.bottomPanel
        val btnDownload = R.id.btnDownload
        val categoryTitle = R.id.categoryTitle
        val completedProgress = R.id.completedProgress
        val detailsButton = R.id.detailsButton
        val downloadButton = R.id.downloadButton
        val downloadInclude = R.id.downloadInclude
        val downloadProgress = R.id.downloadProgress
        val downloadStatusIcon = R.id.downloadStatusIcon
        val duration = R.id.duration
        val durationIcon = R.id.durationIcon
        val durationView = R.id.durationView
        val emptyView = R.id.emptyView
        val heroImage = R.id.heroImage
        val iconView = R.id.iconView
        val imageView = R.id.imageView
        val imgCategories = R.id.imgCategories
        val imgDownload = R.id.imgDownload
        val imgHero = R.id.imgHero
        val imgHeroFree = R.id.imgHeroFree
        val imgLevel = R.id.imgLevel
        val imgLevelTop = R.id.imgLevelTop
        val imgLogo = R.id.imgLogo
        val imgLogout = R.id.imgLogout
        val imgPlay = R.id.imgPlay
        val imgProgramType = R.id.imgProgramType
        val imgUser = R.id.imgUser
        val incDownload = R.id.incDownload
        val infoLayout = R.id.infoLayout
        val instructor = R.id.instructor
        val instructorView = R.id.instructorView
        val itemDownload = R.id.itemDownload
        val itemLayout = R.id.itemLayout
        val ivClassIcon = R.id.ivClassIcon
        val ivDownload = R.id.ivDownload
        val ivDownloadStatus = R.id.ivDownloadStatus
        val ivHero = R.id.ivHero
        val ivHeroImage = R.id.ivHeroImage
        val ivInstructor = R.id.ivInstructor
        val ivLevel = R.id.ivLevel
        val ivLock = R.id.ivLock
        val ivPremium = R.id.ivPremium
        val ivPremiumLabel = R.id.ivPremiumLabel
        val ivThumbnail = R.id.ivThumbnail
        val ivUpgrade = R.id.ivUpgrade
        // The program page's download button (ProgramDetailsFragment looks it up under both names).
        val layoutDownload = R.id.downloadButton
        val layoutHomeContent = R.id.layoutHomeContent
        val layoutNonPremium = R.id.layoutNonPremium
        val layoutPremium = R.id.layoutPremium
        val layoutProgress = R.id.layoutProgress
        val layoutUserTrees = R.id.layoutUserTrees
        val lblFree = R.id.lblFree
        val llPreview = R.id.llPreview
        val lnrDownload = R.id.lnrDownload
        val lnrFree = R.id.lnrFree
        val lnrPlay = R.id.lnrPlay
        val lnrProgram = R.id.lnrProgram
        val lnrUser = R.id.lnrUser
        val pbDownload = R.id.pbDownload
        val playerView = R.id.playerView
        val programsList = R.id.programsList
        val progressBar = R.id.progressBar
        val progressDownload = R.id.progressDownload
        val progressFill = R.id.progressFill
        val progressLayout = R.id.progressLayout
        val rcvMyClasses = R.id.rcvMyClasses
        val recyDownload = R.id.recyDownload
        val rlProgress = R.id.rlProgress
        val rvCategories = R.id.rvCategories
        val rvClasses = R.id.rvClasses
        val searchButton = R.id.searchButton
        val title = R.id.title
        val titleView = R.id.titleView
        val tvClassCount = R.id.tvClassCount
        val tvClassInfo = R.id.tvClassInfo
        val tvDescription = R.id.tvDescription
        val tvDuration = R.id.tvDuration
        val tvFilter = R.id.tvFilter
        val tvInstructorDescription = R.id.tvInstructorDescription
        val tvInstructorName = R.id.tvInstructorName
        val tvLevel = R.id.tvLevel
        val tvProgramDescription = R.id.tvProgramDescription
        val tvProgramTitle = R.id.tvProgramTitle
        val tvTakeProgram = R.id.tvTakeProgram
        val tvTitle = R.id.tvTitle
        val txtDuration = R.id.txtDuration
        val txtInstructor = R.id.txtInstructor
        val txtLevel = R.id.txtLevel
        val txtLevels = R.id.txtLevels
        val txtLevelsTop = R.id.txtLevelsTop
        val txtLoginLogout = R.id.txtLoginLogout
        val txtLogoutCancel = R.id.txtLogoutCancel
        val txtLogoutConfirm = R.id.txtLogoutConfirm
        val txtLogoutMessage = R.id.txtLogoutMessage
        val txtNoClasses = R.id.txtNoClasses
        val txtProgramSubTitle = R.id.txtProgramSubTitle
        val txtProgramTitle = R.id.txtProgramTitle
        val txtProgramType = R.id.txtProgramType
        val txtRegisterSubscribe = R.id.txtRegisterSubscribe
        val txtSignInHint = R.id.txtSignInHint
        val txtTitle = R.id.txtTitle
        val txtTotalTreePlanted = R.id.txtTotalTreePlanted
        val txtUserPlantTree = R.id.txtUserPlantTree
        val viewCompleted = R.id.viewCompleted
        val viewPager = R.id.viewPager
    }

    object Id {
        val viewPager = R.id.viewPager
    }
}
